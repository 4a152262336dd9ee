/*
 * Tests the list command against three mails that are delivered into the test user's INBOX before
 * each test. The mails are numbered 1 to 3 in delivery order, and the command reaches them over
 * POP3 by default or over IMAP. Each test checks the printed listing, the files written, or
 * RuntimeContext.RETURN_VALUE after a run.
 */
package com.allaren.sclec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class ListMailTest extends ProgramTestBase {
	/**
	 * A multipart mail with a plain text part and an attachment named report.txt. Its sender
	 * display name, Cc, Message-ID and attachment are what the listing, search, header and detach
	 * tests look for.
	 */
	private static final String REPORT = "From: Bob Builder <bob@localhost>\nTo: alice@localhost\nCc: carol@localhost\n"
			+ "Subject: Weekly report\nDate: Mon, 1 Jun 2020 12:00:00 +0000\nMessage-ID: <m1@localhost>\nMIME-Version: 1.0\n"
			+ "Content-Type: multipart/mixed; boundary=\"XX\"\n\n--XX\nContent-Type: text/plain\n\nnumbers attached\n"
			+ "--XX\nContent-Type: text/plain; name=report.txt\nContent-Disposition: attachment; filename=report.txt\n\n"
			+ "q1,q2\n--XX--\n";
	/**
	 * The only mail whose body contains pizza and the only one from its sender. This makes it the
	 * single hit for the BODY and FROM searches.
	 */
	private static final String LUNCH = "From: dave@localhost\nTo: alice@localhost\nSubject: Lunch\n"
			+ "Date: Tue, 2 Jun 2020 12:00:00 +0000\nContent-Type: text/plain\n\npizza today\n";
	/**
	 * The HTML body lets --read show that tags are stripped. Its subject also contains Lunch, so a
	 * subject search for Lunch matches mails 2 and 3.
	 */
	private static final String REPLY = "From: bob@localhost\nTo: alice@localhost\nSubject: Re: Lunch\n"
			+ "Date: Wed, 3 Jun 2020 12:00:00 +0000\nContent-Type: text/html\n\n<p>yes <b>please</b></p>\n";

	@Before
	public void threeMails() throws Exception {
		deliver(REPORT);
		deliver(LUNCH);
		deliver(REPLY);
	}

	/**
	 * Puts "list" first, then the POP3 connection options, then the test's own options.
	 */
	private static String pop3(String... options) {
		return run(join(join(new String[] {"list"}, POP3), options));
	}

	@Test
	public void listsAFolderOverPop3AndImapInAnyFormat() {
		// The default listing is comma-separated: number, From, Subject, then the date, hence the
		// trailing comma.
		String out = pop3();
		assertTrue(out.contains("1,Bob Builder <bob@localhost>,Weekly report,"));
		assertTrue(out.contains("3,bob@localhost,Re: Lunch,"));
		// Format letters pick the columns in order: 1 for number, s for subject, f for from, d for
		// date. The Java string "\\t" reaches the program as backslash-t, which the expected
		// output shows becoming a real tab, and each field is wrapped in the quote character.
		out = run(join(join(new String[] {"list"}, IMAP), "--folder=INBOX", "--format=1sfd",
				"--dateformat=yyyy-MM-dd", "--separator=\\t", "--quotechar='"));
		assertTrue(out.contains("'2'\t'Lunch'\t'dave@localhost'\t'2020-06-02'"));
	}

	@Test
	public void latestAndIndexesChooseMails() {
		// --latest=2 gives the last two numbers and a bare --latest gives the last one.
		// --indexes=1:2 is an inclusive range, and a lone start such as 2 runs to the last mail.
		assertEquals("2\n3", pop3("--latest=2", "--format=1").trim());
		assertEquals("3", pop3("--latest", "--format=1").trim());
		assertEquals("1\n2", pop3("--indexes=1:2", "--format=1").trim());
		assertEquals("2\n3", pop3("--indexes=2", "--format=1").trim());
		assertTrue(pop3("--latest=x").contains("[ERROR] x is not a number."));
	}

	@Test
	public void searchCombinesConditions() {
		// Conditions are ANDed by default. Subject containing Lunch gives {2,3}, and from
		// containing BOB gives {1,3}, because CONTAINS ignores case; together they leave 3.
		assertEquals("3", pop3("--search=SUBJECT CONTAINS Lunch", "--search=FROM CONTAINS BOB", "--format=1").trim());
		// With --or the conditions are joined instead. The negated subject condition gives {1} and
		// the body condition gives {2}, so the result is 1 and 2.
		assertEquals("1\n2", pop3("--search=!SUBJECT CONTAINS Lunch", "--search=BODY CONTAINS pizza", "--or", "--format=1").trim());
	}

	@Test
	public void searchConditionRules() {
		// Everything after the operator is the value, spaces included.
		assertEquals("2", pop3("--search=BODY CONTAINS pizza today", "--format=1").trim());
		assertEquals("2", pop3("--search=FROM EQ dave@localhost", "--format=1").trim());
		assertEquals("1", pop3("--search=CC EQ carol@localhost", "--format=1").trim());
		// TO EQ matches a mail if any of its To addresses is equal, so all three mails match.
		assertEquals("1\n2\n3", pop3("--search=TO EQ alice@localhost", "--format=1").trim());
		// SENTDATE values are yyyyMMddHHmmss. GT the midnight starting the second mail's day
		// selects 2 and 3; the comparison runs in UTC, which ProgramTestBase sets as the default
		// zone.
		assertEquals("2\n3", pop3("--search=SENTDATE GT 20200602000000", "--format=1").trim());
		// !EQ at the second mail's exact sent time drops mail 2, and NE an earlier time matches
		// all three, so the AND leaves 1 and 3.
		assertEquals("1\n3", pop3("--search=!SENTDATE EQ 20200602120000", "--search=SENTDATE NE 20000101000000", "--format=1").trim());
		assertTrue(pop3("--search=SUBJECT EQ Lunch").contains("[ERROR] Only CONTAINS operator is supported when searching mail subject."));
		assertTrue(pop3("--search=SENTDATE CONTAINS 2020").contains("[ERROR] CONTAINS operator is not supported"));
		assertTrue(pop3("--search=TO CONTAINS alice").contains("[ERROR] Only EQ operator is supported"));
		// Field names are enum constants, so a lowercase name fails with the Enum.valueOf message.
		assertTrue(pop3("--search=subject CONTAINS Lunch").contains("[ERROR] No enum constant"));
		assertEquals(-1001, RuntimeContext.RETURN_VALUE);
	}

	@Test
	public void countsResultSetAndFolder() {
		// --count counts the search result, here the two Lunch mails, while --mailcount counts the
		// whole folder.
		assertEquals("Number of emails: 2.", pop3("--count", "--search=SUBJECT CONTAINS Lunch").trim());
		assertEquals("Total mails in INBOX: 3.", pop3("--mailcount").trim());
	}

	@Test
	public void savesAndAppendsTheListing() throws Exception {
		File saved = new File(tmp.getRoot(), "mails.csv");
		assertEquals("Mails saved.", pop3("--format=1s", "--saveas=" + saved).trim());
		// --append adds the latest mail after the existing content, so mail 3 appears twice in the
		// file.
		pop3("--format=1s", "--latest", "--saveas=" + saved, "--append");
		assertEquals("1,Weekly report\n2,Lunch\n3,Re: Lunch\n3,Re: Lunch\n", new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void readsOneAllOrTheLatestMail() {
		String out = pop3("--read=2");
		assertTrue(out.contains("From   : dave@localhost"));
		assertTrue(out.contains("Subject: Lunch"));
		assertTrue(out.contains("pizza today"));
		assertFalse(out.contains("Weekly"));
		// Reading all mails prefixes each one with its number in brackets and lists attachment
		// file names.
		out = pop3("--read=all");
		assertTrue(out.contains("[1] From   : Bob Builder <bob@localhost>"));
		assertTrue(out.contains("Attachments: report.txt"));
		assertTrue(out.contains("[3] "));
		// A bare --read shows the latest mail. Its HTML body is printed as text with the tags
		// removed.
		out = pop3("--read");
		assertTrue(out.contains("Subject: Re: Lunch"));
		assertTrue(out.contains("yes please"));
		assertFalse(out.contains("<b>"));
		// --view shows the search hits, with the number padded to width 2 inside the brackets.
		assertTrue(pop3("--view", "--search=FROM CONTAINS dave").contains("[ 2] From   : dave@localhost"));
	}

	@Test
	public void printsSourceHeadersAndPartInfo() {
		String out = pop3("--read=2", "--source");
		assertTrue(out.contains("Subject: Lunch"));
		assertTrue(out.contains("pizza today"));
		// --headers prints every header, such as Message-ID, but leaves out the body text.
		out = pop3("--read=1", "--headers");
		assertTrue(out.contains("Message-ID: <m1@localhost>"));
		assertFalse(out.contains("numbers attached"));
		// --partinfo prints the headers of each MIME part, numbering the parts.
		out = pop3("--read=1", "--partinfo");
		assertTrue(out.contains("Headers for MIME part: 1"));
		assertTrue(out.contains("Content-Disposition: attachment; filename=report.txt"));
	}

	@Test
	public void detachesAttachmentsIntoDir() throws Exception {
		// an inline part without a file name, and a file name in two base64 encoded words
		deliver("From: bob@localhost\nTo: alice@localhost\nSubject: Long name\nMIME-Version: 1.0\n"
				+ "Content-Type: multipart/mixed; boundary=\"XX\"\n\n--XX\nContent-Type: text/plain\n"
				+ "Content-Disposition: inline\n\nsee attached\n--XX\nContent-Type: text/plain\nContent-Disposition: "
				+ "attachment; filename=\"=?UTF-8?B?UXVhcnRlcmx5IHJlcG9y?= =?UTF-8?B?dCBHcsO8w59lLnR4dA==?=\"\n\nq3\n--XX--\n");
		// --detach saves the attachments of every mail into --dir. A mail without attachments
		// prints No attachments., and the inline part without a file name is not saved. The two
		// encoded words must be decoded and joined into the single file name that the test
		// asserts.
		File dir = new File(tmp.getRoot(), "detached");
		String out = pop3("--detach", "--dir=" + dir);
		assertTrue(out.contains("report.txt saved."));
		assertTrue(out.contains("No attachments."));
		assertEquals("q1,q2", new String(Files.readAllBytes(new File(dir, "report.txt").toPath())).trim());
		assertEquals("q3", new String(Files.readAllBytes(new File(dir, "Quarterly report Grüße.txt").toPath())).trim());
	}

	@Test
	public void deletesWithoutConfirmation() {
		// --noconfirm lets --delete go ahead without asking.
		assertTrue(pop3("--read=2", "--delete", "--noconfirm").contains("Message deleted."));
		String out = pop3("--read=1", "--delete-after", "--noconfirm");
		assertTrue(out.contains("Message deleted."));
		assertFalse(out.contains("numbers attached"));
		// After both deletions only the HTML mail is left, and it is renumbered 1.
		assertEquals("1,Re: Lunch", pop3("--format=1s").trim());
	}

	@Test
	public void savesMailAsPdfAndText() throws Exception {
		File dir = tmp.newFolder("saved");
		// --pdf writes exactly one file into --dir, named from the sender. Its content starts with
		// the %PDF signature.
		assertTrue(pop3("--read=2", "--pdf", "--dir=" + dir).contains("PDF created. File name: dave@localhost_"));
		File[] pdfs = dir.listFiles();
		assertEquals(1, pdfs.length);
		assertTrue(new String(Files.readAllBytes(pdfs[0].toPath())).startsWith("%PDF"));
		// --txt takes the file name, and the file is written under --dir.
		pop3("--read=2", "--txt=lunch.txt", "--dir=" + dir);
		String text = new String(Files.readAllBytes(new File(dir, "lunch.txt").toPath()));
		assertTrue(text.contains("Subject: Lunch"));
		assertTrue(text.contains("pizza today"));
	}

	@Test
	public void readsALocalMessageFile() throws Exception {
		File eml = file("lunch.eml", LUNCH);
		// --readmessage reads a local message file without any server options.
		String out = run("list", "--readmessage=" + eml.getPath());
		assertTrue(out.contains("Subject: Lunch"));
		assertTrue(out.contains("pizza today"));
		// the message file is closed once read
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(eml.getCanonicalPath(), fd.getCanonicalPath());
		}
	}

	@Test
	public void readsOverSsl() {
		// Ports 3995 and 3993 are GreenMail's POP3 and IMAP over SSL. --ssl works here because
		// ProgramTestBase set up the trust store.
		assertTrue(run("list", "--server=127.0.0.1", "--serverport=3995", "--user=alice", "--password=secret", "--ssl")
				.contains("2,dave@localhost,Lunch,"));
		assertEquals("Total mails in INBOX: 3.", run("list", "--server=127.0.0.1", "--serverport=3993", "--imap",
				"--user=alice", "--password=secret", "--ssl", "--mailcount").trim());
	}
}
