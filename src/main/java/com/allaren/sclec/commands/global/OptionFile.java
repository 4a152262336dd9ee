/*
 * Handles the "optionfile" option: it reads a properties file, rebuilds a command line from it,
 * swaps in those arguments and runs the program again with them. Global options come first, in the
 * order listed under "global.options"; then each command in "commands" is followed by its
 * "command.key" entries as options. Any failure is reported and becomes this option's error code.
 */
package com.allaren.sclec.commands.global;

import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.configuration.CommandBean;
import com.allaren.sclec.configuration.ProgramConfig;
import com.allaren.util.CmdLineArgs;
import com.allaren.util.Utils;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class OptionFile extends CommandBean {
	private static Logger logger = Logger.getLogger(OptionFile.class);
	
	public OptionFile() {
		setOption(true);
		setName("optionfile");
		setDescription("Read command line options from file.");
		setValueName("filename");
	}
	
	@Override
	public void execute() {
		
		try {
			getCommandContext();
			
			// The option's first value is the file name; if none is given, the exception thrown
			// here is handled by the catch below.
			String optionFileName = getCmdValue().get(0);
			List<String> cmdLineArgList = new Vector<String>();
			Properties options = Utils.getProperties(new File(optionFileName));
			
			String _globalOptions = options.getProperty("global.options");
			if(_globalOptions != null) {
				String[] globalOptionsStrings = _globalOptions.split(",");
				for(String option: globalOptionsStrings) {
					option = option.trim();
					String value = options.getProperty(option+".value"); 
					// For example global.options=silent,log with log.value=db gives "--silent"
					// then "--log=db".
					String opt = "--"+option;
					if(value != null) {
						opt = opt+"="+value;
					}
					cmdLineArgList.add(opt);
				}
			}

			String _commands = options.getProperty("commands");
			if(_commands != null) {
				String[] commandStrings = _commands.split(",");
				for(String cmdName: commandStrings) {
					cmdName = cmdName.trim();
					
					// A command's options are gathered first but added after its name, so each
					// command is directly followed by its own options.
					List<String> cmdOptions = getCommandOptions(options, cmdName);

					cmdLineArgList.add(cmdName);
					for(String cmdOpt: cmdOptions) {
						cmdLineArgList.add(cmdOpt);
					}
				}
			}
			logger.debug("new arg list: "+cmdLineArgList);
			
			CmdLineArgs newArgs = new CmdLineArgs(cmdLineArgList);
			// Replacing the shared arguments means later lookups see the file's arguments instead
			// of the original ones.
			RuntimeContext.CMD_LINE_ARGS = newArgs;

			ProgramConfig pcfg = RuntimeContext.CONTAINER.getComponent(ProgramConfig.class);
			pcfg.executeProgram(newArgs);
			
		} catch(Exception e) {
			logger.error(e.getMessage(),e);
			error(e.getMessage());
			// The exit status becomes this option's error code, which RuntimeContext.exit returns
			// later.
			RuntimeContext.RETURN_VALUE = this.getErrorCode();
		}
	}
	
	private List<String> getCommandOptions(Properties options, String cmdName) {
		List<String> cmdOptions = new Vector<String>();
		// Properties iteration order is unspecified, so one command's options can come out in any
		// order, not in file order.
		Set<Object> keys = options.keySet();
		for(Object obj: keys) {
			String key = (String)obj;
			String prefix = cmdName+".";
			if(key.startsWith(prefix)) {
				String value = options.getProperty(key);
				String optName = key.substring(prefix.length());
				String option = "--"+optName;
				// An empty value such as send.quiet= yields a bare "--quiet".
				if(value != null && !value.equals("")) {
					option = option+"="+value;
				}
				cmdOptions.add(option);
			}
		}
		return cmdOptions;
	}
}
