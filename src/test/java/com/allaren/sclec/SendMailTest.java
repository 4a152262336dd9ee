/*
 * Runs the send command against GreenMail's SMTP port 3025 and inspects what was received. The
 * checks cover headers, bodies, attachments, CSV batches and secure connections. Failures are
 * checked through the printed ERROR or WARNING lines and RuntimeContext.RETURN_VALUE, which a send
 * failure sets to -1000.
 */
package com.allaren.sclec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class SendMailTest extends ProgramTestBase {
	/**
	 * SEND has no --to, so each test supplies its own recipients.
	 */
	private static final String[] SEND = {"send", "--server=127.0.0.1", "--serverport=3025", "--from=bob@localhost"};

	/**
	 * Asserts the exact number of received messages and returns the first one.
	 */
	private static MimeMessage received(int count) {
		MimeMessage[] got = MAIL.getReceivedMessages();
		assertEquals(count, got.length);
		return got[0];
	}

	@Test
	public void plainMailCarriesEveryField() throws Exception {
		File body = file("body.txt", "line two\nline three\n");
		String out = run("send", "--server=127.0.0.1", "--serverport=3025", "--user=alice", "--password=secret",
				"--from=Bob Builder <bob@localhost>", "--replyto=reply@localhost", "--to=alice@localhost",
				"--cc=carol@localhost", "--bcc=dave@localhost", "--subject=Plain", "--body=line one",
				"--bodyfile=" + body.getPath(), "--header=X-Tag:blue", "--importance=high", "--debug");
		assertTrue(out, out.contains("Mail sent."));
		assertTrue(out.contains("DEBUG SMTP"));
		// One message each for To, Cc and Bcc, so three arrive in total.
		MimeMessage msg = received(3);
		assertEquals("Bob Builder", ((InternetAddress) msg.getFrom()[0]).getPersonal());
		assertEquals("reply@localhost", msg.getReplyTo()[0].toString());
		assertEquals("carol@localhost", msg.getHeader("Cc", null));
		assertEquals("Plain", msg.getSubject());
		assertEquals("line one\nline two\nline three", GreenMailUtil.getBody(msg).replace("\r", ""));
		assertEquals("blue", msg.getHeader("X-Tag", null));
		// --importance=high is written as X-Priority 2.
		assertEquals("2", msg.getHeader("X-Priority", null));
		assertEquals("SCLEC/DEMO", msg.getHeader("X-Mailer", null));
	}

	@Test
	public void htmlMailHasAnAlternativeBody() throws Exception {
		// --html sends the body as text/html, and --alt-body adds the plain text alternative. The
		// whole source must contain both.
		run(join(SEND, "--to=alice@localhost", "--body=<b>bold</b>", "--html", "--alt-body=plain words"));
		String source = GreenMailUtil.getWholeMessage(received(1));
		assertTrue(source.contains("text/html"));
		assertTrue(source.contains("<b>bold</b>"));
		assertTrue(source.contains("plain words"));
	}

	@Test
	public void attachmentsFromFilesAndUrlsZippedGzippedAndDeleted() throws Exception {
		File a = file("a.txt", "alpha");
		File b = file("b.txt", "beta");
		// Three attachments are requested: a file path, a file URL and a missing file. The missing
		// file only produces a warning, so there are three parts: the body plus two attachments.
		String out = run(join(SEND, "--to=alice@localhost", "--body=see", "--attach=" + a.getPath(),
				"--attach=" + b.toURI().toURL(), "--attach=" + tmp.getRoot() + "/missing.txt", "--attach-zip"));
		assertTrue(out.contains("[WARNING] Attachment " + tmp.getRoot() + "/missing.txt not added."));
		MimeMultipart parts = (MimeMultipart) received(1).getContent();
		assertEquals(3, parts.getCount());
		// --attach-zip zipped the attachment given as a path into a.txt.zip. The one given as a
		// URL stays unzipped.
		assertEquals("a.txt.zip", parts.getBodyPart(1).getFileName());
		ZipInputStream zip = new ZipInputStream(parts.getBodyPart(1).getInputStream());
		assertEquals("a.txt", zip.getNextEntry().getName());
		assertEquals("alpha", IOUtils.toString(zip, "UTF-8"));
		assertEquals("b.txt", parts.getBodyPart(2).getFileName());
		assertEquals("beta", IOUtils.toString(parts.getBodyPart(2).getInputStream(), "UTF-8"));
		// Without --attach-del the source file is kept.
		assertTrue(a.exists());

		purgeMail();
		File c = file("c.txt", "gamma");
		// Zipping and then gzipping gives c.txt.zip.gz, and --attach-del deletes the source once
		// it is sent. There is no --body, so the attachment is part 0.
		assertTrue(run(join(SEND, "--to=alice@localhost", "--attach=" + c.getPath(), "--attach-zip", "--attach-gzip",
				"--attach-del")).contains("File c.txt deleted."));
		assertFalse(c.exists());
		BodyPart gz = ((MimeMultipart) received(1).getContent()).getBodyPart(0);
		assertEquals("c.txt.zip.gz", gz.getFileName());
		zip = new ZipInputStream(new GZIPInputStream(gz.getInputStream()));
		assertEquals("c.txt", zip.getNextEntry().getName());
		assertEquals("gamma", IOUtils.toString(zip, "UTF-8"));
	}

	@Test
	public void mailsFromCsvRows() throws Exception {
		// Fields are separated by tabs, so a comma inside the subject or body does not split the
		// field. The empty line between the rows sends nothing. The second row has two recipients,
		// so three messages arrive in total.
		File csv = file("mails.csv", "alice@localhost\t\t\tFirst, of two\tbody one, really\t\t\n\n"
				+ "x@localhost,y@localhost\t\t\tSecond\t\t\t\n");
		// --deletecsv deletes the CSV only after every row has been sent.
		String out = run(join(SEND, "--csv=" + csv.getPath(), "--deletecsv"));
		assertTrue(out.contains(csv + " deleted."));
		assertFalse(csv.exists());
		assertEquals("First, of two", MAIL.getReceivedMessagesForDomain("alice@localhost")[0].getSubject());
		MimeMessage second = MAIL.getReceivedMessagesForDomain("y@localhost")[0];
		assertEquals("Second", second.getSubject());
		// an empty field keeps the previous row's value
		assertEquals("body one, really", GreenMailUtil.getBody(second));
		received(3);
	}

	@Test
	public void csvAndImportanceRules() throws Exception {
		// --importance=lowest is written as the Importance header 5.
		run(join(SEND, "--to=alice@localhost", "--importance=lowest"));
		assertEquals("5", received(1).getHeader("Importance", null));

		purgeMail();
		File csv = file("mails.csv", "alice@localhost\t\t\tFirst\tbody\t\t\n");
		// An unknown importance fails through Enum.valueOf. Because sending failed, the CSV is
		// kept even with --deletecsv, and RETURN_VALUE is -1000.
		String out = run(join(SEND, "--csv=" + csv.getPath(), "--deletecsv", "--importance=urgent"));
		assertTrue(out.contains("[ERROR] No enum constant"));
		assertTrue(out.contains("Possible error when sending mails. " + csv + " not deleted."));
		assertEquals(-1000, RuntimeContext.RETURN_VALUE);
		assertTrue(csv.exists());

		// A row with only two fields also fails with -1000.
		file("short.csv", "alice@localhost\tSubject only\n");
		run(join(SEND, "--csv=" + tmp.getRoot() + "/short.csv"));
		assertEquals(-1000, RuntimeContext.RETURN_VALUE);
		assertTrue(run(join(SEND, "--csv=" + tmp.getRoot() + "/none.csv")).contains("does not exist."));
		// None of the failing CSV runs since the purge delivered anything.
		assertEquals(0, MAIL.getReceivedMessages().length);
	}

	@Test
	public void secureSendingOverSslAndTls() throws Exception {
		// --ssl goes to GreenMail's SMTPS port, set with --sslport. --tls uses the same port 3025
		// as plain sending.
		assertTrue(run(join(SEND, "--to=alice@localhost", "--subject=ssl", "--ssl", "--sslport=3465")).contains("Mail sent."));
		assertTrue(run(join(SEND, "--to=alice@localhost", "--subject=tls", "--tls")).contains("Mail sent."));
		received(2);
	}
}
