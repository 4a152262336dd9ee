package com.allaren.sclec.configuration;

import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.exceptions.CommandException;
import com.allaren.util.Output;
import com.allaren.util.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A helper class to store different options(flags) and commands.
 * Programmer should extend this class and implement execute() method to 
 * execute the corresponding command.
 * 
 */
public abstract class CommandBean  {
	private static Logger logger = Logger.getLogger(CommandBean.class);
	
	protected String name = null;
	protected String description = "";
	protected List<CommandBean> options = new Vector<CommandBean>();
	protected CommandContext commandContext = null;
	protected boolean isOption = false;
	protected String valueName = null;
	protected String defaultOption = null;
	protected List<String> cmdValue = null;
	protected boolean isRequired = false;
	/**
	 * Set by ProgramConfig at registration. Commands and global options get negative codes.
	 */
	protected int errorCode = 0;
	
	/**
	 * Called by the executor that initializes CommandContext object.
	 * 
	 * @param cmdContext
	 *           Context holding all the options entered in the command
	 *           line for this command.
	 * @throws CommandException if a required option is missing
	 */
	public void execute(CommandContext cmdContext)
			throws CommandException  {
		
		// The context is stored before the config merge because that step and
		// validateRequiredOptions() both read this.commandContext.
		logger.trace("\n=========Start executing command: " + name + "...");
		logger.trace("\nCommandContext:\n" + cmdContext);
		this.commandContext = cmdContext;
		
		//add configuration entries prefixed with this command's name as options,
		//unless the option was already given on the command line
		Set<Object> configKeys = RuntimeContext.CONFIG_PROPERTIES.keySet();
		// Config keys that start with this command's name and a dot become options. For example,
		// with command "send", key "send.to=a,b" becomes option "to" with values [a, b].
		for(Object o:configKeys) {
			String key = (String) o;
			if(key.startsWith(this.getName() + ".")) {
				String value = RuntimeContext.CONFIG_PROPERTIES.getProperty(key);
				List<String> values = Utils.arrayToList(value.split(","));
				// Only the leading "name." prefix is removed.
				String optionName = key.substring(this.getName().length() + 1);
				// A value given on the command line always wins over the config file value.
				if(!commandContext.hasCmdLineOption(optionName)) {
					commandContext.modifyCmdLineOptionValue(optionName, values);
				}
			}
		}
		
		// Options (isOption true) skip required-option checks and default handling and go straight
		// to execute().
		if(!this.isOption()) {
			
			// Validation runs after the config merge, so a required option can be supplied by the
			// config file instead of the command line.
			String requiredOption = validateRequiredOptions();
			if(requiredOption!=null) {
				throw new CommandException(
						String.format("Missing required option: %s.",requiredOption));
			}
			
			Map<String, List<String>> cmdLineOptions  = 
				commandContext.getCmdLineOptions();
			
			Set<String> keys = cmdLineOptions.keySet();
			// This branch only applies when no option came from either the command line or the
			// config file.
			if(keys.isEmpty()) {
				if (this.getDefaultOption() == null) {
					Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
					//no options specified and no default option, report and return
					output.println("No options specified for command: %s.",this.getName());
					// Returns without calling execute() and without throwing, so the caller sees
					// no error.
					return;
				} else {
					commandContext.modifyCmdLineOptionValue(this.getDefaultOption(),new Vector<String>());
				}
			}
		} // end of if(!isOption)
		
		// Reached only when validation passed, or for options.
		this.execute();
		logger.trace("\n=========End executing command  : " + name + ".");
	}
	
	/**
	 * Executes actual command using the parameters specified
	 */
	public abstract void execute();
	
	/**
	 * Adds a generic option without any value parameter.
	 * 
	 * @param name
	 * @param description
	 */
	public void addGenericCommandOption(String name, String description) {
		// An option with a null valueName shows no "=VALUE" part in help output.
		this.addGenericCommandOption(name, description, null, false);
	}
	
	public void addGenericCommandOption(String name, String description, String valueName) {
		this.addGenericCommandOption(name, description, valueName, false);
	}
	
	/**
	 * Marks the new bean as an option so its own execute(CommandContext) skips validation. Options
	 * are kept in insertion order.
	 */
	public void addGenericCommandOption(String name, String description, String valueName, boolean isRequired) {
		CommandBean option = new GenericCommandOption();
		option.setOption(true);
		option.setName(name);
		option.setDescription(description);
		option.setValueName(valueName);
		option.setRequired(isRequired);
		addOption(option);
	}
	
	/**
	 * Array layout is {name, description, valueName, required}. Trailing elements may be omitted.
	 */
	public void addGenericCommandOption(String [] option) {
		String name = "";
		String desc = "";
		String valueName = null;
		boolean required = false;
		
		// The cases fall through on purpose: length 4 sets all four fields, length 1 only the
		// name. A length of 0 or more than 4 leaves name "" and the other defaults.
		switch (option.length) {
		case 4:
			// Boolean.parseBoolean is true only for "true", ignoring case. Any other text means not
			// required.
			required = Boolean.parseBoolean(option[3]);
		case 3:
			valueName = option[2];
		case 2:
			desc = option[1];
		case 1:
			name = option[0];
		}
		
		addGenericCommandOption(name, desc, valueName, required);
	}
	
	/**
	 * Returns available command option names to this command
	 * 
	 * @return A list containing name of all options available to this command
	 */
	protected List<String> getOptionNames() {
		List<CommandBean> options = this.getOptions();
		List<String> optionNames = new Vector<String>();
		for (CommandBean opt : options) {
			optionNames.add(opt.getName());
		}
		return optionNames;
	}
	
	/**
	 * Returns CommandBean object that corresponds to given option name.
	 * 
	 * @param optionName Name of the option that we want its CommandBean object.
	 * @return null If the specified option does not exist.
	 */
	protected CommandBean getOption(String optionName) {
		List<CommandBean> options = this.getOptions();
		for(CommandBean opt: options) {
			// Returns the first option with that name if names repeat.
			if(opt.getName().equals(optionName)) {
				return opt;
			}
		}
		return null;
	}
	
	/**
	 * Checks all options of this CommandBean to see if any Required option is missing
	 * @return name of the first missing required option, or null if none is missing.
	 */
	protected String validateRequiredOptions() {
		CommandContext cmdCtx = this.getCommandContext();
		Map<String, List<String>> commandOptions  = 
			cmdCtx.getCmdLineOptions();
		
		List<CommandBean> options = this.getOptions();
		for(CommandBean cmd: options) {
			String cmdName = cmd.getName();
			// An option counts as present if its key exists, even with an empty value list.
			if(cmd.isRequired() && !commandOptions.containsKey(cmdName)) {
				return cmdName;
			}
		}
		
		return null;
	}
	
	protected void printLines(List<String> lines) {
		for(String line:lines) {
			println(line);
		}
	}
	
	protected void printInSingleLineLines(String header, List<String> lines) {
		// An empty list prints nothing, not even the header.
		if(lines.isEmpty()) 
			return;
		print(header);
		for(Iterator<String> iterator = lines.iterator(); iterator.hasNext();) {
			print(iterator.next());
			// Separators go only between items, so the line has no trailing comma.
			if(iterator.hasNext())
				print(", ");
		}
		println();
	}
	
	protected void println(String str, Object ... args) {
		// Output is looked up from the container on every call rather than cached.
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		output.println(str, args);
	}
	
	protected void println() {
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		output.println();	
	}
	
	protected void println(Object obj) {
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		output.println(obj);
	}
	
	protected void error(Object obj) {
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		output.error(obj);
	}
	
	protected void print(Object obj) {
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		output.print(obj);
	}
	
	protected String prompt(String prompt) {
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		return output.readLine(prompt,false);
	}
	
	protected void warn(Object obj) {
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		output.warn(obj);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public List<CommandBean> getOptions() {
		return options;
	}
	public void setOptions(List<CommandBean> options) {
		this.options = options;
	}
	
	public void addOption(CommandBean option) {
		this.options.add(option);
	}
	
	public boolean isOption() {
		return isOption;
	}
	public void setOption(boolean isOption) {
		this.isOption = isOption;
	}
	public String getValueName() {
		return valueName;
	}
	public void setValueName(String valueName) {
		this.valueName = valueName;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public CommandContext getCommandContext() {
		return commandContext;
	}
	public void setCommandContext(CommandContext commandContext) {
		this.commandContext = commandContext;
	}
	public boolean isRequired() {
		return isRequired;
	}
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}
	public List<String> getCmdValue() {
		return cmdValue;
	}
	public void setCmdValue(List<String> cmdValue) {
		this.cmdValue = cmdValue;
	}
	public String getDefaultOption() {
		return defaultOption;
	}
	public void setDefaultOption(String defaultOption) {
		this.defaultOption = defaultOption;
	}
	
}
