/*
 * Drives CommandBean.execute(CommandContext) directly on an anonymous command named demo, which
 * has a required host option and an optional to option. setUp gives RuntimeContext a fresh
 * container whose Output writes to a buffer, and empty config properties. Config keys prefixed
 * with the command name fill in options that the context lacks.
 */
package com.allaren.sclec.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.exceptions.CommandException;
import com.allaren.util.Output;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.picocontainer.DefaultPicoContainer;

public class CommandBeanTest {
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private boolean executed;
	private CommandBean cmd = new CommandBean() {
		{
			setName("demo");
			// The array form is name, description, value name and a required flag, here "true".
			addGenericCommandOption(new String[] {"host", "Host.", "hostname", "true"});
			addGenericCommandOption("to", "To.", "address");
		}

		@Override
		public void execute() {
			executed = true;
		}
	};

	@Before
	public void setUp() {
		Output out = new Output();
		out.setOut(new PrintStream(printed, true));
		RuntimeContext.SILENT = false;
		RuntimeContext.CONTAINER = new DefaultPicoContainer();
		RuntimeContext.CONTAINER.addComponent(Output.class, out);
		RuntimeContext.CONFIG_PROPERTIES = new Properties();
	}

	/**
	 * Builds the shape that CmdLineArgs gives a command: each name maps to a one-value list.
	 */
	private static Map<String, List<String>> options(String... nameValue) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (int i = 0; i < nameValue.length; i += 2) {
			map.put(nameValue[i], Collections.singletonList(nameValue[i + 1]));
		}
		return map;
	}

	@Test
	public void configKeysOfTheCommandBecomeOptionsUnlessTheCommandLineHasThem() throws Exception {
		RuntimeContext.CONFIG_PROPERTIES.setProperty("demo.host", "config-host");
		RuntimeContext.CONFIG_PROPERTIES.setProperty("demo.to", "a,b");
		RuntimeContext.CONFIG_PROPERTIES.setProperty("other.to", "c");
		// Host comes from the command line, so its config value is ignored. The to option is
		// missing there, so demo.to is used and split at the comma into two values. other.to is
		// not for this command.
		CommandContext ctx = new CommandContext(options("host", "line-host"));
		cmd.execute(ctx);
		assertTrue(executed);
		assertEquals("line-host", ctx.getCmdLineOptionValue("host"));
		assertEquals(Arrays.asList("a", "b"), ctx.getCmdLineOptionValues("to"));
	}

	@Test
	public void aMissingRequiredOptionStopsTheCommand() {
		try {
			// The required host check runs before the command's own execute, so it never runs.
			cmd.execute(new CommandContext(options("to", "x")));
			fail();
		} catch (CommandException e) {
			assertEquals("Missing required option: host.", e.getMessage());
		}
		assertFalse(executed);
	}

	@Test
	public void aCommandWithNoOptionsIsReportedAndNotRun() throws Exception {
		// Once host is optional, a null option map is reported by name and execute is still not
		// called.
		cmd.getOptions().get(0).setRequired(false);
		cmd.execute(new CommandContext(null));
		assertFalse(executed);
		assertEquals("No options specified for command: demo.", printed.toString().trim());
	}
}
