/*
 * Tests CmdLineArgs parsing. Dashed words before the first bare word are global options, and each
 * bare word starts a command that owns the dashed words after it. One or two dashes are dropped,
 * and the value starts after the first equals sign.
 */
package com.allaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class CmdLineArgsTest {

	@Test
	public void globalOptionsComeBeforeCommandsAndEachCommandKeepsItsOptions() {
		// The value of "--optionfile=a=b" is a=b. The global options keep their order of
		// appearance.
		CmdLineArgs args = new CmdLineArgs(new String[] {"-noheader", "--optionfile=a=b", "send", "-to=x", "--to=y",
				"-debug", "list", "-read", "-read=2"});
		assertEquals(Arrays.asList("noheader", "optionfile"), Arrays.asList(args.getGlobalOptions().keySet().toArray()));
		assertEquals(Collections.singletonList("a=b"), args.getGlobalOptions().get("optionfile"));
		assertTrue(args.getGlobalOptions().get("noheader").isEmpty());
		Map<String, ?> send = args.getCommandOptions("send");
		// Repeating an option collects its values in order.
		assertEquals(Arrays.asList("x", "y"), send.get("to"));
		assertTrue(send.containsKey("debug"));
		assertFalse(send.containsKey("read"));
		assertEquals(Collections.singletonList("2"), args.getCommandOptions("list").get("read"));
		// -debug after send belongs to send, not to the global options.
		assertFalse(args.hasGlobalOption("debug"));
		assertTrue(args.hasCommand("list"));
	}

	@Test
	public void aFlagAfterValuesReplacesThemAndABareWordStartsACommand() {
		CmdLineArgs args = new CmdLineArgs(Arrays.asList("send", "-to=x", "-to", "extra", "-y"));
		// A later "-to" without a value empties the values given earlier.
		assertTrue(args.getCommandOptions("send").get("to").isEmpty());
		assertEquals(Collections.singletonList("y"), Arrays.asList(args.getCommandOptions("extra").keySet().toArray()));
		assertTrue(args.getGlobalOptions().isEmpty());
	}
}
