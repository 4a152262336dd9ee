/*
 * Loads the program configuration, sets up log4j from it, builds the global-option and command
 * beans, then dispatches parsed command-line arguments to them and prints help. The constructor
 * runs these steps in a fixed order. The loaded properties live in
 * RuntimeContext.CONFIG_PROPERTIES, which CommandBean.execute later reads for per-command
 * defaults. Beans are created by reflection from class-name arrays and stored in insertion-ordered
 * maps keyed by each bean's name; executeProgram runs all recognized global options before any
 * command.
 */
package com.allaren.sclec.configuration;

import com.allaren.sclec.Constants;
import com.allaren.sclec.RuntimeContext;
import com.allaren.util.CmdLineArgs;
import com.allaren.util.ConsolePrettyPrint;
import com.allaren.util.Output;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Class to read configurations and initialize program. Configuration is
 * read from the configuration file; the log level and log file can be
 * overridden by System properties.
 * 
 */
public class ProgramConfig {
	private static Logger logger = Logger.getLogger(ProgramConfig.class);
	
	/**
	 * Class names instantiated by initGlobalOptions; array order sets iteration order and error
	 * codes, so the first class gets -2000, the second -2001, and so on.
	 */
	private String [] globalOptions = new String [] {
		"com.allaren.sclec.commands.global.Help",
		"com.allaren.sclec.commands.global.Version",
		"com.allaren.sclec.commands.global.ErrorCodes",
		"com.allaren.sclec.commands.global.NoHeader",
		"com.allaren.sclec.commands.global.Silent",
		"com.allaren.sclec.commands.global.License",
		"com.allaren.sclec.commands.global.OptionFile",
		"com.allaren.sclec.commands.Examples"
	};
	/**
	 * Command class names; the first gets error code -1000, the second -1001.
	 */
	private String [] commands = new String [] {
		"com.allaren.sclec.commands.send.SendMail",
		"com.allaren.sclec.commands.list.ListMail"
	};
	
	/**
	 * Keyed by each bean's getName(), so lookups are exact and case-sensitive; a second bean with
	 * the same name replaces the first one's value.
	 */
	private Map<String,CommandBean> globalOptionCommandBeans = new LinkedHashMap<String,CommandBean>();
	private Map<String,CommandBean> commandBeans = new LinkedHashMap<String,CommandBean>();
	
	/**
	 * Post-decremented once per successfully created bean; a class that fails to load or cast uses
	 * up no code.
	 */
	private int globalOptionErrorCode = -2000;
	private int commandErrorCode = -1000;
	
	
	/**
	 * readConfig must run first because initLog4J reads CONFIG_PROPERTIES; log4j is configured
	 * before the beans are created, so their reflection errors reach the log file.
	 */
	public ProgramConfig() {
		readConfig();
		initLog4J();
		initGlobalOptions(globalOptions);
		initCommands(commands);
	}
	
	public void executeProgram(CmdLineArgs cmdLineArgs) {
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		
		//step1: check  global options
		//step2: check commands
		Map<String, List<String>> globalOptions = cmdLineArgs.getGlobalOptions(); 
		Set<String> optionNames = globalOptions.keySet();
		
		//flag used to check for unrecognized options (i.e. -notrecognized)
		boolean unknownOption = false;

		// Each recognized global option gets its values through setCmdValue and runs with a null
		// option map, which CommandContext replaces with an empty table; an exception from one
		// option is reported and the loop continues with the next.
		for (String optionName: optionNames) {
			//handle options
			if(this.hasGlobalOption(optionName)) {
				try{
					CommandExecutor executor = new CommandExecutor();
					CommandBean command = this.getGlobalOption(optionName);
					command.setCmdValue(globalOptions.get(optionName));
					executor.executeCommand(command, null);
					// Checked after every option and every command, so one of them can end the
					// program before later ones run.
					if(RuntimeContext.EXIT_NOW)
						RuntimeContext.exit();
				}catch (Exception e) {
					logger.error(e.getMessage(),e);
					output.error(e.getMessage());
				}
			}
			//unrecognized option found
			else {
				output.warn("Unknown option: " + optionName + ".");
				unknownOption = true;
			}
		}
	
		Map<String, Map<String, List<String>>> commandsInCmdLine = cmdLineArgs.getCommands();
		Set<String> cmdNames = commandsInCmdLine.keySet();
		
		// The hint appears only when no command was given and either no option was given or some
		// option was unknown. For example, a lone "-foo" prints the warning and this hint, while a
		// lone "-help" prints neither.
		if(cmdNames.isEmpty() && (optionNames.isEmpty()||unknownOption)) {
			output.println("No commands/options specified. Use " +
					"-help option to view available commands/options.");
		}
		
		for(String commandName : cmdNames) {
			if(this.hasCommand(commandName)) {
				try{
					CommandExecutor executor = new CommandExecutor();
					// Each command receives only the options that CmdLineArgs grouped under that
					// command's name.
					executor.executeCommand(commandName, cmdLineArgs.getCommandOptions(commandName));
					if(RuntimeContext.EXIT_NOW)
						RuntimeContext.exit();
				} catch (Exception e) {
					logger.error(e.getMessage(),e);
					output.error(e.getMessage());
				}
			} else {
				output.warn("Unknown command: " + commandName + ".");
			}
		}
	}
	
	/**
	 * Prints usage, then each global option as "-name" or "-name=VALUENAME", then every command
	 * through printCommandHelp, all in map insertion order. For example, an option named file with
	 * value name path prints as "-file=PATH".
	 */
	public void printHelp() {
		logger.trace("entering printHelp()");
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		Constants constants = 
			RuntimeContext.CONTAINER.getComponent(Constants.class);
		
		output.println(constants.USAGE);
		output.println();
		output.println("Global options:");
		
		ConsolePrettyPrint prettyPrint = new ConsolePrettyPrint();
		Set<String> optionNames = this.getGlobalOptionNames();
		for (String optionName: optionNames) {
			CommandBean option = this.getGlobalOption(optionName);
			String name = option.getName();
			String description = option.getDescription();
			String valueName = option.getValueName();
			if(valueName!=null)
				name += "=" + valueName.toUpperCase();
			prettyPrint.println(1,"-"+name, description);
		}
		
		output.println();
		output.println("Commands:");
		Set<String> cmdNames = getCommandNames();
		for (String cmdName : cmdNames) {
			CommandBean cmd = this.getCommand(cmdName);
			this.printCommandHelp(cmd);
		}
	}
	
	/**
	 * Command lines are indented one level and their options three. A required option is marked
	 * after its value name, so "to" with value name "addr" prints as "-to=ADDR (*)".
	 */
	public void printCommandHelp(CommandBean cmd) {
		
		ConsolePrettyPrint prettyPrint = new ConsolePrettyPrint();
		String name = cmd.getName();
		String description = cmd.getDescription();
		List<CommandBean> cmdOptions = cmd.getOptions();
			
		prettyPrint.println(1, name, description);
		if(cmdOptions.size() > 0) {
			for (CommandBean opt : cmdOptions) {
					String oName = opt.getName();
					String oDesc = opt.getDescription();
					String valueName = opt.getValueName();
					if(valueName!=null)
						oName += "=" + valueName.toUpperCase();
					
					if(opt.isRequired())
						oName += " (*)";

					prettyPrint.println(3,"-"+oName, oDesc);
			}
		}
	}
	
	public List<String> getGlobalOptions() {
		return Arrays.asList(this.globalOptions);
	}
	
	public List<String> getCommands() {
		return Arrays.asList(this.commands);
	}
	
	public Set<String> getCommandNames() {
		return commandBeans.keySet();
	}
	
	public Set<String> getGlobalOptionNames() {
		return globalOptionCommandBeans.keySet();
	}
	
	/**
	 * Looks for the primary config file, then the secondary one; if neither exists, only the log
	 * defaults are set. Two system properties then override the log level and the log file.
	 */
	public void readConfig() {
		Constants constants = RuntimeContext.CONTAINER.getComponent(Constants.class);
		String configFile = constants.CONFIG_FILE;
		
		RuntimeContext.CMD_LINE_ARGS.hasGlobalOption("configFile");
		
		File cfgFile = new File(configFile);
		Properties props = new Properties();

		//check 2ndary config file
		if (!cfgFile.exists()) {
			configFile = constants.SECONDARY_CONFIG_FILE;
			cfgFile = new File(configFile);
		}
		
		//config file still not found, use defaults
		if (!cfgFile.exists()) {
			props.put("log.file", constants.PROGRAM_SHORTNAMEV + ".log");
			props.put("log.level", "INFO");

		} else {
			try {
				// Any read or parse failure is logged as fatal and followed by
				// RuntimeContext.exit(-1).
				FileInputStream fis = new FileInputStream(cfgFile);
				props.load(fis);
				fis.close();
			} catch (Exception e) {
				logger.fatal("Error reading config file", e);
				RuntimeContext.exit(-1);
			}
		}
		
		//overwrite values with system properties
		String logLevel = System.getProperty("sclec.log.level");
		if (logLevel != null) {
			props.setProperty("log.level", logLevel);
		}
	
		String logFile = System.getProperty("sclec.log.file");
		if (logFile != null) {
			props.setProperty("log.file", logFile);
		}
		
		// Replaces the whole table, so keys such as "send.to" that CommandBean.execute reads later
		// come only from this load.
		RuntimeContext.CONFIG_PROPERTIES = props;
	}
	
	/**
	 * Builds the log4j settings in memory: one rolling file appender of up to 2048KB with two
	 * backups, at the configured level. It falls back to INFO and sclec.log when a key is absent;
	 * the root logger value lists the level first, then the appender name.
	 */
	public void initLog4J() {
		//configure log4j
		Properties props = new Properties();
		String logLevel = 
			RuntimeContext.CONFIG_PROPERTIES.getProperty("log.level", "INFO");
		String logFile =
			RuntimeContext.CONFIG_PROPERTIES.getProperty("log.file", "sclec.log");
		props.setProperty("log4j.rootLogger", logLevel + ",logFile");
		props.setProperty("log4j.appender.logFile","org.apache.log4j.RollingFileAppender");
		props.setProperty("log4j.appender.logFile.File", logFile);
		props.setProperty("log4j.appender.logFile.MaxFileSize", "2048KB");
		props.setProperty("log4j.appender.logFile.MaxBackupIndex", "2");
		props.setProperty("log4j.appender.logFile.layout","org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.logFile.layout.ConversionPattern","%-4r %d [%t] %-5p %c - %m%n");
		PropertyConfigurator.configure(props);
		logger.debug("Logger configured.");
	}
	
	public boolean hasGlobalOption(String optionName) {
		return globalOptionCommandBeans.containsKey(optionName);
	}

	public boolean hasCommand(String cmdName) {
		return commandBeans.containsKey(cmdName);
	}

	public CommandBean getCommand(String cmdName) {
		return commandBeans.get(cmdName);
	}
	
	public CommandBean getGlobalOption(String optionName) {
		return globalOptionCommandBeans.get(optionName);
	}
	
	/**
	 * Initializes global options for this program.
	 * 
	 * @param classNames Class names implementing generic option
	 */
	private void initGlobalOptions(String[] classNames) {
		// Each class needs a public no-argument constructor. A missing class, a failed
		// construction or a class that is not a CommandBean is logged, reported through
		// Output.error and skipped.
		for (String className : classNames) {
			try {
				Class<?> clz = Class.forName(className);
				CommandBean cb = (CommandBean)clz.newInstance();
				cb.setErrorCode(globalOptionErrorCode--);
				globalOptionCommandBeans.put(cb.getName(), cb);
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
				output.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Same steps as initGlobalOptions, filling commandBeans with codes counting down from -1000.
	 */
	private void initCommands(String[] classNames) {
		for (String className : classNames) {
			try {
				Class<?> clz = Class.forName(className);
				CommandBean cb = (CommandBean)clz.newInstance();
				cb.setErrorCode(commandErrorCode--);
				commandBeans.put(cb.getName(), cb);
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
				output.error(e.getMessage());
			}
		}
	}
}
