package com.allaren.sclec;

import com.allaren.sclec.configuration.ProgramConfig;
import com.allaren.util.CmdLineArgs;
import com.allaren.util.Output;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.picocontainer.DefaultPicoContainer;

/**
 * Runs the program behind the demo notice, as SCLEC.main joins it, against GreenMail on 127.0.0.1.
 */
public abstract class ProgramTestBase {
	protected static final GreenMail MAIL;
	protected static final GreenMailUser ALICE;
	protected static final String[] POP3 = {"--server=127.0.0.1", "--serverport=3110", "--user=alice", "--password=secret"};
	protected static final String[] IMAP = {"--server=127.0.0.1", "--serverport=3143", "--imap", "--user=alice", "--password=secret"};

	static {
		// the mails' dates are compared and formatted in the default time zone
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// GreenMail's SSL ports use the certificate in its jar; trust it before the first SSL connection
		try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
			File store = new File("greenmail.p12").getAbsoluteFile();
			Files.copy(in, store.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.setProperty("javax.net.ssl.trustStore", store.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		MAIL = new GreenMail(ServerSetup.createCopy(ServerSetupTest.ALL, s -> s.createCopy("127.0.0.1")));
		MAIL.start();
		ALICE = MAIL.setUser("alice@localhost", "alice", "secret");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void purgeMail() throws Exception {
		MAIL.purgeEmailFromAllMailboxes();
	}

	/** Sets up RuntimeContext as SCLEC.main does, runs the program and returns what it printed. */
	protected static String run(String... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream sysOut = System.out;
		// ConsolePrettyPrint prints through an Output of its own, which takes System.out
		System.setOut(new PrintStream(bytes, true));
		try {
			CmdLineArgs cmdArgs = new CmdLineArgs(args);
			RuntimeContext.CMD_LINE_ARGS = cmdArgs;
			RuntimeContext.CONTAINER = new DefaultPicoContainer();
			RuntimeContext.RETURN_VALUE = RuntimeContext.RETURN_VALUE_SUCCESS;
			RuntimeContext.CONTAINER.addComponent(Output.class, new Output());
			RuntimeContext.CONTAINER.addComponent(Constants.class);
			RuntimeContext.CONTAINER.addComponent(ProgramConfig.class, new ProgramConfig());
			RuntimeContext.SILENT = cmdArgs.hasGlobalOption("silent");
			RuntimeContext.VALID_LICENSE = true;
			RuntimeContext.CONTAINER.getComponent(ProgramConfig.class).executeProgram(cmdArgs);
		} finally {
			System.setOut(sysOut);
		}
		return bytes.toString();
	}

	protected static String[] join(String[] first, String... rest) {
		String[] all = new String[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	/** Puts a mail, given as its source, into alice's INBOX (leaving JavaMail's default session to ListMail). */
	protected static void deliver(String source) throws Exception {
		byte[] bytes = source.replace("\n", "\r\n").getBytes("US-ASCII");
		ALICE.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes)));
	}

	protected File file(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}
}
