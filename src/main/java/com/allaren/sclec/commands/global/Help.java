/*
 * Declares the "help" global option, which looks up the shared ProgramConfig and lets it print the
 * help text.
 */
package com.allaren.sclec.commands.global;

import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.configuration.CommandBean;
import com.allaren.sclec.configuration.ProgramConfig;

import org.apache.log4j.Logger;

public class Help extends CommandBean {
	private static Logger logger = Logger.getLogger(Help.class);
		
	public Help() {
		// Marking it as an option puts it among the global options, so listings show it as
		// "-help".
		setOption(true);
		setName("help");
		setDescription("This help.");
	}
	
	@Override
	public void execute() {
		logger.trace("Execute "+this.getClass().getName());
		
		ProgramConfig pcfg = RuntimeContext.CONTAINER.getComponent(ProgramConfig.class);
		pcfg.printHelp();
	}
}
