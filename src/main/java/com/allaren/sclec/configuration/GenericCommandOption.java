/*
 * Concrete option bean whose execute() only logs; addGenericCommandOption in CommandBean creates
 * these.
 */
package com.allaren.sclec.configuration;

import org.apache.log4j.Logger;

public class GenericCommandOption extends CommandBean {
	private static Logger logger = Logger.getLogger(GenericCommandOption.class);
	
	@Override
	public void execute() {
		logger.debug(this.getName() + " execute() called.");
	}

}
