package com.allaren.sclec.commands;

import com.allaren.sclec.Constants;
import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.configuration.CommandBean;
import com.allaren.util.Output;

import org.apache.log4j.Logger;

/**
 * Global option "-examples"; it only prints text, using Output and Constants from the shared
 * container.
 */
public class Examples extends CommandBean {
	private static Logger logger = Logger.getLogger(Examples.class);
	
	/**
	 * The constructor fixes the name that must appear on the command line and marks the entry as
	 * an option rather than a command.
	 */
	public Examples() {
		setOption(true);
		setName("examples");
		setDescription("Show various usage examples.");
	}
	
	@Override
	public void execute() {
		// Both components are fetched at run time, so they must already be registered in the
		// container, as startup does.
		Output out = RuntimeContext.CONTAINER.getComponent(Output.class);
		Constants constants = RuntimeContext.CONTAINER.getComponent(Constants.class);
				
		out.println("Various usage examples.");
		out.println("Sending mail:");
		out.println("java -jar %s ", constants.PROGRAM_JARNAME);
	}
}
