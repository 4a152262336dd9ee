/*
 * Runs the program end to end through run() and checks the global options: what each one prints,
 * the exit status left in RuntimeContext.RETURN_VALUE, and which mail the shared GreenMail server
 * receives. The option-file and config-file tests really send over SMTP on port 3025 and read back
 * what arrived. These tests can see each other's state: config files in the working directory and
 * the sclec.log.file system property are global, so the config test removes both in a finally
 * block.
 */
package com.allaren.sclec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class GlobalOptionsTest extends ProgramTestBase {

	@Test
	public void noArgumentsAndUnknownNamesAreReported() {
		// With no arguments at all, the program must still print something: a hint that points at
		// -help.
		assertTrue(run().contains("No commands/options specified. Use -help option"));
		// A bad option and a bad command in one run are each warned about separately, and each is
		// named without its leading dash.
		String out = run("-bogus", "nosuchcmd");
		assertTrue(out.contains("[WARNING] Unknown option: bogus."));
		assertTrue(out.contains("[WARNING] Unknown command: nosuchcmd."));
	}

	@Test
	public void helpListsEveryOptionAndCommand() {
		String out = run("-help");
		assertTrue(out.startsWith("Usage: java -jar sclec-DEMO.jar"));
		// The leading and trailing spaces around send and list make these match only the command
		// names in the help's indented column, not the same words inside some description text.
		for (String opt : new String[] {"-help", "-version", "-error-codes", "-noheader", "-silent", "-license",
				"-optionfile=FILENAME", "-examples", "  send ", "  list ", "-csv=CSVFILENAME", "-readmessage=MESSAGESOURCEFILE"}) {
			assertTrue(opt, out.contains(opt));
		}
	}

	@Test
	public void versionLicenseExamplesAndNoHeader() {
		// Two dashes are accepted like one, and trim drops the trailing newline, so the whole
		// output must equal the name-and-version line exactly.
		assertEquals("Acmesoft Command Line Email Client vDEMO", run("--version").trim());
		assertTrue(run("-license").contains("This software is for evaluation purposes only."));
		assertTrue(run("-examples").contains("java -jar sclec-DEMO.jar"));
		assertFalse(run("-noheader", "-version").contains("WARNING"));
	}

	@Test
	public void silentPrintsNothing() {
		// -silent suppresses all output, even the output of -help and -version in the same run, so
		// the captured text must be empty.
		assertEquals("", run("-silent", "-help", "-version"));
	}

	@Test
	public void errorCodesAreTheExitStatusOfAFailingCommand() {
		String out = run("-error-codes");
		// (?s) lets .* span newlines, and " +" allows any column padding. The table must therefore
		// list these names with their codes in this order.
		assertTrue(out.matches("(?s).*-version +-2001.*-optionfile +-2006.*-examples +-2007.*list +-1001.*"));
		// A list run with a server but no --user fails. RETURN_VALUE then holds list's own code
		// from the table above, -1001.
		assertTrue(run("list", "--server=127.0.0.1").contains("[ERROR] User name missing."));
		assertEquals(-1001, RuntimeContext.RETURN_VALUE);
	}

	@Test
	public void optionFileRunsItsOptionsAndCommands() throws Exception {
		// An option file is a properties file. global.options names global options without dashes,
		// commands names the commands to run, and each key prefixed with a command name plus a dot
		// becomes an option of that command.
		File opts = file("opts.properties", "global.options=version\ncommands=send\nsend.server=127.0.0.1\n"
				+ "send.serverport=3025\nsend.from=bob@localhost\nsend.to=alice@localhost\nsend.subject=From file\n");
		String out = run("-optionfile=" + opts.getPath());
		assertTrue(out.contains("vDEMO"));
		assertTrue(out.contains("Mail sent."));
		assertEquals("From file", MAIL.getReceivedMessages()[0].getSubject());

		// A missing option file is an error and yields -2006, the code that -error-codes lists for
		// -optionfile.
		assertTrue(run("-optionfile=" + new File(tmp.getRoot(), "none").getPath()).contains("[ERROR]"));
		assertEquals(-2006, RuntimeContext.RETURN_VALUE);
	}

	@Test
	public void configFileGivesOptionsTheCommandLineLacksAndSetsTheLog() throws Exception {
		// Both paths are relative, so the program looks in config/ and in the working directory.
		// While the primary file exists, its values win: the secondary file's unreachable server
		// is never used.
		File primary = new File("config/sclec-config.properties");
		File secondary = new File("sclec-config.properties");
		primary.getParentFile().mkdirs();
		try {
			Files.write(primary.toPath(), ("send.server=127.0.0.1\nsend.serverport=3025\nsend.subject=config\n"
					+ "send.to=x@localhost,y@localhost\nlog.level=DEBUG\nlog.file=config-test.log\n").getBytes());
			Files.write(secondary.toPath(), "send.server=nowhere.invalid\n".getBytes());
			run("send", "--from=bob@localhost", "--subject=command line");
			MimeMessage[] got = MAIL.getReceivedMessages();
			// The command line gives no --to, so send.to from the config applies, and its two
			// comma-separated addresses become two received messages.
			assertEquals(2, got.length);
			// An option given on the command line overrides the same key in the config.
			assertEquals("command line", got[0].getSubject());
			assertTrue(new String(Files.readAllBytes(new File("config-test.log").toPath())).contains("DEBUG"));

			// With the primary file gone, the secondary file is read instead, and its server, port
			// and subject are used.
			primary.delete();
			Files.write(secondary.toPath(), "send.server=127.0.0.1\nsend.serverport=3025\nsend.subject=second\n".getBytes());
			// When no config gives log.file, this system property names the log file.
			System.setProperty("sclec.log.file", "property-test.log");
			run("send", "--from=bob@localhost", "--to=z@localhost");
			assertEquals("second", MAIL.getReceivedMessagesForDomain("z@localhost")[0].getSubject());
			assertTrue(new File("property-test.log").exists());
		} finally {
			System.clearProperty("sclec.log.file");
			primary.delete();
			secondary.delete();
		}
	}
}
