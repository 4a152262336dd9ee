/*
 * Lists every registered global option and command with its error code, options first with a "-"
 * prefix, commands after. Names and entries come from the shared ProgramConfig, and each row is
 * formatted by a ConsolePrettyPrint that execute creates before either loop.
 */
package com.allaren.sclec.commands.global;

import com.allaren.sclec.Constants;
import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.configuration.CommandBean;
import com.allaren.sclec.configuration.ProgramConfig;
import com.allaren.util.ConsolePrettyPrint;
import com.allaren.util.Output;

import java.util.Set;

import org.apache.log4j.Logger;

public class ErrorCodes extends CommandBean {
	private static Logger logger = Logger.getLogger(ErrorCodes.class);

	private ConsolePrettyPrint prettyPrinter;
	
	public ErrorCodes() {
		setOption(true);
		setName("error-codes");
		setDescription("Show error codes for commands.");
	}
	
	@Override
	public void execute() {
		Output out = RuntimeContext.CONTAINER.getComponent(Output.class);
		Constants constants = RuntimeContext.CONTAINER.getComponent(Constants.class);
		ProgramConfig cfg = RuntimeContext.CONTAINER.getComponent(ProgramConfig.class);

		// printErrorCode relies on this field, so it has to be created here before the loops; it
		// is rebuilt on every run.
		prettyPrinter = new ConsolePrettyPrint();
		prettyPrinter.setScreenWidth(50);

				
		out.println(constants.PROGRAM_SHORTNAME+" error codes:");
		out.println();
		out.println("Options:");
		
		Set<String> optionNames = cfg.getGlobalOptionNames();
		for(String optionName: optionNames) {
			printErrorCode(cfg.getGlobalOption(optionName));
		}

		out.println();
		out.println("Commands:");

		Set<String> cmdNames = cfg.getCommandNames();
		for(String commandName: cmdNames) {
			printErrorCode(cfg.getCommand(commandName));
		}

	}
	
	private void printErrorCode(CommandBean cmd) {	
		Output out = RuntimeContext.CONTAINER.getComponent(Output.class);

		// A failure for one entry is logged and reported, and the loop carries on with the
		// remaining entries.
		try {
			String name = cmd.getName();
			// An option named "help" is printed as "-help"; commands keep their bare name.
			if(cmd.isOption()) {
				name = "-"+name;
			}
			int errorCode = cmd.getErrorCode();
			prettyPrinter.println(1, name, String.valueOf(errorCode));
		} catch(Exception e) {
			logger.error(e.getMessage(),e);
			out.error(e.getMessage());
		}
	}
}
