/*
 * Runs a command by wrapping the given option map in a new CommandContext and calling the bean's
 * execute(CommandContext). The bean is either passed in or looked up by name in the container's
 * ProgramConfig; the string-array form first parses the arguments with CmdLineArgs.
 */
package com.allaren.sclec.configuration;

import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.exceptions.CommandException;
import com.allaren.util.CmdLineArgs;

import java.util.List;
import java.util.Map;

/**
 * A utility class for helping executing commands.
 * 
 */
public class CommandExecutor {
	
	public void executeCommand(String cmdName, String [] cmdOptions) 
	throws CommandException {
		CmdLineArgs cmdLineArgs = new CmdLineArgs(cmdOptions);
		executeCommand(cmdName,cmdLineArgs.getGlobalOptions());
	}
	
	public void executeCommand(String cmdName, Map<String, List<String>> cmdOptions) 
	throws CommandException {
		ProgramConfig programConfig = RuntimeContext.CONTAINER.getComponent(ProgramConfig.class);
		CommandContext ctx = new CommandContext(cmdOptions);
		// An unknown name yields null here, so callers check hasCommand first, as executeProgram
		// does.
		CommandBean command = programConfig.getCommand(cmdName);
		command.execute(ctx);
	}
	
	public void executeCommand(CommandBean command, Map<String, List<String>> cmdOptions) 
	throws CommandException {
		CommandContext ctx = new CommandContext(cmdOptions);
		command.execute(ctx);
	}
}
