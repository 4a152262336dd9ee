/*
 * Declares the "log" global option; running it only prints a placeholder message through the
 * inherited println.
 */
package com.allaren.sclec.commands.global;

import com.allaren.sclec.configuration.CommandBean;

import org.apache.log4j.Logger;

public class DatabaseLog extends CommandBean {
	private static Logger logger = Logger.getLogger(DatabaseLog.class);

	public DatabaseLog() {
		setOption(true);
		setName("log");
		setDescription("Log this operation to database.");
	}
	
	@Override
	public void execute() {
		this.println("To be implemented.");
	}
}
