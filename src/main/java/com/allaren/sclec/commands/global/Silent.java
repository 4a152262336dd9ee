package com.allaren.sclec.commands.global;

import com.allaren.sclec.configuration.CommandBean;

/**
 * Global option "-silent"; declared here so that help lists it.
 */
public class Silent extends CommandBean{
	public Silent() {
		setOption(true);
		setName("silent");
		setDescription("Do not print to system out.");
	}

	// The option is checked directly from the command line arguments at startup.
	@Override
	public void execute() {
	}
}
