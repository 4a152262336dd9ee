package com.allaren.sclec.commands.global;

import com.allaren.sclec.Constants;
import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.configuration.CommandBean;
import com.allaren.util.Output;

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
		Output out = RuntimeContext.CONTAINER.getComponent(Output.class);
		Constants constants = RuntimeContext.CONTAINER.getComponent(Constants.class);

		out.println(constants.FULL_PROGRAM_NAME);
	}
}
