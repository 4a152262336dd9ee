package com.allaren.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Helper class to parse the command line arguments into "global" arguments and commands (followed by their arguments).
 * 
 */
public class CmdLineArgs {

	private List<String> args;
	private String optionPrefix = "-";
	private Map<String, List<String>> globalOptions = new LinkedHashMap<String, List<String>>();
	private Map<String, Map<String, List<String>>> commands = new LinkedHashMap<String, Map<String, List<String>>>();

	/**
	 * Constructor
	 * @param args The command line arguments.
	 */
	public CmdLineArgs(String[] args) {
		init(Arrays.asList(args));
	}

	/**
	 * Constructor
	 * @param cmdLineArgList The command line arguments.
	 */
	public CmdLineArgs(List<String> cmdLineArgList) {
		init(cmdLineArgList);
	}
	
	/**
	 * Initialization.
	 * @param args
	 */
	private void init(List<String> args) {
		this.args = args;
		this.optionPrefix = "-";

		// Both steps read args on their own; global options are the leading '-' arguments, and
		// commands come after them.
		parseGlobalOptions();
		parseCommands();
	}

	/**
	 * Returns true if a global option exists.
	 * @param optionName The name of the option.
	 * @return Returns true if a global option exists.
	 */
	public boolean hasGlobalOption(String optionName) {
		return globalOptions.containsKey(optionName);
	}

	/**
	 * Returns true if a command exists.
	 * @param cmdName The name of the command.
	 * @return Returns true if a command exists.
	 */
	public boolean hasCommand(String cmdName) {
		return commands.containsKey(cmdName);
	}
	
	/**
	 * Returns the options that have been specified in the command invocation for the command identified by <code>cmdName</code>.
	 * @param cmdName The name of the command.
	 * @return Returns the options that have been specified in the command invocation for the command identified by <code>cmdName</code>.
	 * Returns null if the command was not specified in the command line.
	 */
	public Map<String, List<String>> getCommandOptions(String cmdName) {
		return commands.get(cmdName);
	}
	
	/**
	 * Returns the global options that have been invoked.
	 * @return Returns the global options that have been invoked.
	 */
	public Map<String, List<String>> getGlobalOptions() {
		// Returns the live map, so changes made by the caller alter this object.
		return globalOptions;
	}
	
	/**
	 * Returns the commands that have been invoked along with their options.
	 * @return Returns the commands that have been invoked along with their options.
	 */
	public Map<String, Map<String, List<String>>> getCommands() {
		return commands;
	}
	
	/**
	 * Parses the "global" options from the list of arguments (the ones that appear before the commands).
	 */
	private void parseGlobalOptions() {
		// getOptions stops at the first non-option, so only leading options are global. Example:
		// '-v -out=a build -x' gives global {v=[], out=[a]} and command build {x=[]}.
		globalOptions = getOptions(args);
	}

	/**
	 * Parses the command list from the invocation.
	 */
	private void parseCommands() {
		// global options removed
		List<String> cmdList = removeOptionsFromStart(args);
		
		List<String> commandsInArgs = new Vector<String>();
	
		// Any non-option after the global options becomes a command, even a bare value: 'build foo
		// -x' yields build {} and foo {x=[]}.
		for (String arg : cmdList) {
			// every arg that is not an option is a command
			if (!arg.startsWith(optionPrefix)) {
				commandsInArgs.add(arg);
			}
		}
		
		for (String cmd : commandsInArgs) {
			int cmdIndex = cmdList.indexOf(cmd);
			// take all items after the command, even if the command appears twice, you will
			// get the same (the first occurrence)
			List<String> cmdOptionArgs = cmdList.subList(cmdIndex + 1, cmdList.size());
			// A command's options run only up to the next non-option, which starts the next
			// command.
			Map<String, List<String>> cmdOpts = getOptions(cmdOptionArgs);
			// Putting a repeated command again keeps its first position in the LinkedHashMap.
			commands.put(cmd, cmdOpts);
		}
	}

	/**
	 * Reads the options and their respective values from the specified list of arguments.
	 * @param argList The list of arguments.
	 * @return Returns the options and their respective values from the specified list of arguments.
	 */
	private Map<String, List<String>> getOptions(List<String> argList) {
		Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();
		
		int i = 0;
		// Counts the leading arguments that start with the prefix; an empty argument ends the run.
		for (i = 0; i < argList.size() && argList.get(i).startsWith(optionPrefix); i++)
			;

		// take all options
		List<String> _options = argList.subList(0, i);

		// create a map of the options
		for (String arg : _options) {
			// All leading dashes are stripped, so '-a' and '--a' give the same key.
			arg = removeOptionPrefix(arg);
			// Only the first '=' splits: '-a=b=c' gives key a with value 'b=c', and '-=x' gives an
			// empty key.
			int ind = arg.indexOf("=");
			// process options or options with values
			if (ind > -1) {
				String key = arg.substring(0, ind);
				String value = arg.substring(ind + 1);
				List<String> values = null;
				// Repeated key=value options collect their values in order: '-d=1 -d=2' gives
				// d=[1, 2].
				if (options.containsKey(key)) {
					values = options.get(key);
				} else {
					values = new Vector<String>();
				}
				values.add(value);
				options.put(key, values);
			} else {
				// A flag maps to an empty list, never null, and replaces any values collected
				// earlier for that key.
				options.put(arg, new Vector<String>());
			}
		}
		return options;
	}

	private List<String> removeOptionsFromStart(List<String> argList) {
		int i;
		for (i = 0; i < argList.size() && argList.get(i).startsWith(optionPrefix); i++)
			;

		// remove all options, return the rest (args that come after specifying
		// the options)
		return argList.subList(i, argList.size());
	}

	private String removeOptionPrefix(String str) {
		while (str.startsWith(optionPrefix)) {
			str = str.substring(1);
		}

		return str;
	}

	@Override
	public String toString() {
		Map<String, Map<String, List<String>>> cmds = getCommands();
		Map<String, List<String>> globalOptions = getGlobalOptions();

		StringBuffer sb = new StringBuffer();

		sb.append("Global options:\n");
		appendOptions(sb, globalOptions, "  ");

		sb.append("\n");
		sb.append("Commands:\n");

		Set<String> keys = cmds.keySet();
		for (String key : keys) {
			sb.append("  ");
			sb.append(key);
			sb.append("\n");
			sb.append("    Options:");
			sb.append("\n");

			Map<String, List<String>> value = cmds.get(key);
			appendOptions(sb, value, "      ");

			sb.append("\n");
		}

		return sb.toString();
	}

	private void appendOptions(StringBuffer sb, Map<String, List<String>> options, String space) {
		if (options != null) {
			Set<String> keys = options.keySet();

			for (String key : keys) {
				sb.append(space);
				sb.append(key);
				List<String> values = options.get(key);
				// getOptions never stores null, so flags print as 'key=' with nothing after it;
				// each value is followed by ' ; '.
				if (values != null) {
					sb.append("=");
					for (String value : values) {
						sb.append(value);
						sb.append(" ; ");
					}
				}

				sb.append("\n");
			}
		}
	}
}
