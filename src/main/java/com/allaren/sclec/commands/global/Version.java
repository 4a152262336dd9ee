package com.allaren.sclec.commands.global;

import com.allaren.sclec.Constants;
import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.configuration.CommandBean;

/**
 * Global option "-version"; prints the program's full name and version from Constants.
 */
public class Version extends CommandBean {
	public Version() {
		setOption(true);
		setName("version");
		setDescription("Print version.");
	}

	@Override
	public void execute() {
		Constants constants = RuntimeContext.CONTAINER.getComponent(Constants.class);
		this.println(constants.FULL_PROGRAM_NAME);
	}
}
