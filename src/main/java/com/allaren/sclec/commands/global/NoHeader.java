package com.allaren.sclec.commands.global;

import com.allaren.sclec.configuration.CommandBean;

/**
 * Global option "-noheader"; declared here so that help lists it.
 */
public class NoHeader extends CommandBean {
	public NoHeader() {
		setOption(true);
		setName("noheader");
		setDescription("Do not print header.");
	}

	// The option is checked directly from the command line arguments at startup.
	@Override
	public void execute() {
	}
}
