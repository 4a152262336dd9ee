/*
 * Startup entry point: it stores the parsed arguments, registers the shared components in the
 * container, prints the header, waits for Enter, then passes the arguments to ProgramConfig and
 * exits with the accumulated return value.
 */
package com.allaren.sclec;

import com.allaren.sclec.configuration.ProgramConfig;
import com.allaren.util.CmdLineArgs;
import com.allaren.util.Output;

import org.apache.log4j.Logger;

public class SCLEC {
	public static void main(String[] args) {
		CmdLineArgs cmdArgs = new CmdLineArgs(args);
		RuntimeContext.CMD_LINE_ARGS = cmdArgs;

		// Components are registered before any lookup below; Constants is registered by class, so
		// the container creates that instance.
		RuntimeContext.CONTAINER.addComponent(Output.class, new Output());

		RuntimeContext.CONTAINER.addComponent(Constants.class);
		RuntimeContext.CONTAINER.addComponent(ProgramConfig.class, new ProgramConfig());
				
		Output out = RuntimeContext.CONTAINER.getComponent(Output.class);
		Constants constants = RuntimeContext.CONTAINER.getComponent(Constants.class);
				
		// "silent" and "noheader" are read here straight from the arguments, which is why the
		// matching option commands do nothing when they run.
		if(RuntimeContext.CMD_LINE_ARGS.hasGlobalOption("silent")) {
			RuntimeContext.SILENT = true;
		}
		
		if(!RuntimeContext.CMD_LINE_ARGS.hasGlobalOption("noheader")) {
			for(String line: constants.HEADER_LINES) {
				out.println(line);
			}			
		}
		
		/*DEMO */
		out.println();
		out.println("--- THIS IS DEMO VERSION ONLY ---");
		out.println("---  Press enter to continue  ---");
		// Blocks until a line is read from the console.
		System.console().readLine();
		/*DEMO*/		

		
		ProgramConfig pcfg = RuntimeContext.CONTAINER.getComponent(ProgramConfig.class);
		
		Logger logger = Logger.getLogger(SCLEC.class);
		logger.trace(RuntimeContext.CMD_LINE_ARGS);

		// Set before any command runs, so every command sees the license as valid.
		RuntimeContext.VALID_LICENSE = true;
		
		pcfg.executeProgram(cmdArgs);

		// Exits with RETURN_VALUE, which stays at success unless a command changed it.
		RuntimeContext.exit();
	}
	
}
