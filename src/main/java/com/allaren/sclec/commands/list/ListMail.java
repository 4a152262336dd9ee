/*
 * Connects to a POP3 or IMAP mailbox through JavaMail and either lists messages as formatted lines
 * or reads single messages to the terminal, to PDF or text files, or into detached attachment
 * files, with optional searching and deletion. execute builds the session from command-line
 * options, listMail opens the folder, readMail handles --read and listMessages handles
 * whole-folder, --latest, --indexes and --search listings. The cmdCtx field and its "nolist"
 * variable carry state between these steps, so reading or --mailcount suppresses the later
 * listing. getMailBody turns each message into printable text by walking multipart content,
 * decoding plain text and rendering HTML as text.
 */
package com.allaren.sclec.commands.list;

import static org.apache.commons.io.IOUtils.LINE_SEPARATOR;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.allaren.sclec.Constants;
import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.configuration.CommandBean;
import com.allaren.sclec.configuration.CommandContext;
import com.allaren.sclec.exceptions.CommandException;
import com.allaren.util.Utils;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FromTerm;
import javax.mail.search.NotTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;
import javax.mail.search.SubjectTerm;

import net.htmlparser.jericho.Source;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Command registered under the name list; every step of a run reads its options through the cmdCtx
 * field set in execute.
 */
public class ListMail extends CommandBean {
	
	private static Logger logger = Logger.getLogger(ListMail.class);
	
	/**
	 * Each row holds an option name and help text, plus an argument name as a third element for
	 * options that take a value; two-element rows are flags.
	 */
	private String[][] cmdOptions = new String[][] {
			{"server", "POP3/IMAP server host name.", "hostname"},
			{"serverport", "POP3/IMAP server port number. ", "port"},
			{"user", "POP3/IMAP server user name.", "username"},
			{"password", "POP3/IMAP server password.", "password"},
			{"imap", "Read mail from IMAP (v4) server. If omitted, default protocol is POP3."},
			{"ssl", "Use SSL (pop3s, imaps) when reading mail."},
			{"debug", "Show debug info."},
			{"folder", "Read mails from specified folder (INBOX by default). Use with IMAP.", "foldername"},
			{"indexes", "List only mails from start index to end index (colon separated values like '1:10').", "startindex,endindex"},
			{"latest", "List only specified number of latest mails (default is 1).", "nbroflatestmails"},
			{"mailcount", "Display number of mails in specified folder."},
			{"count", "Display number of mails in result set (like search result)."},
			{"readmessage", "Read specified message. Message file must be email source.", "messagesourcefile"},
			{"read", "Read specified mail. If parameter omitted, reads latest mail. Use 'all' or '%' as index to read all mails.", "mailindex"},
			{"view", "Read mail when listing mails (for example, search results)."},
			{"detach", "Detach attachments to current dir or directory specified with --dir option. " +
					"Use with --read option. If --read option is omitted it implies --read=all option to read all mails."},
			{"dir", "Detach attachments or save PDF to specified directory.", "directory"}, 
			{"source", "Print mail source. Use with --read option."},
			{"headers", "Print only mail headers. Use with --read option."},
			{"delete", "Delete message. Use with --read option."},
			{"delete-after", "Delete message after it has been read. Use with --read option."},
			{"noconfirm", "Do not confirm delete. Use with --read, --delete and --delete-after options."},
			{"partinfo", "Print multipart info from mail body parts. Use with --read option."},
			{"pdf", "Print mail as PDF. If parameter omitted, file name is generated from sender address and sent date. " +
					"Use --dir option to specify directory for saved mails.", "pdffilename"},
			{"txt", "Save mail as text file. If parameter omitted, file name is generated from sender address and sent date. " +
					"Use --dir option to specify directory for saved mails.", "txtfilename"},
			{"search", "Search mail using following syntax: " +
					"[[!]SUBJECT CONTAINS <string>] | " +
					"[[!]SUBJECT CONTAINS <string>] |" +
					"[[!]BODY CONTAINS <string>] |" +
					"[[!]FROM [CONTAINS | EQ] <string>] |" +
					"[[!]TO EQ <string>] |" +
					"[[!]CC EQ <string>] |" +
					"[[!]SENTDATE [LE | GE | GT | LT | NE | EQ] <string>]  Use multiple search options to compine search terms. " +
					"Default operator is AND. Use -or option for OR operator.", "searchpattern"},
			{"or", "Use OR operator when multiple search options are present. Default is AND operator."},
			{"format", "Custom format when listing mail. Format options are: " +
					"1=message number;" +
					"s=subject;" + 
					"f=from address;" + 
					"F=sender address;" + 
					"d=sent date (use -dateformat option to customize);" + 
					"b=message body;" +
					"B=message body where linefeed, tab and carriage return are replace by space;" +
					"c=CC recipients;" + 
					"t=TO recipients;" + 
					"r=reply-to address;" + 
					"z=message size;" + 
					"a=attachment file names;" + 
					"I=message id;" +
					"M=mailer;" +
					"H=all message headers;" +
					"S=email source",
						"formatstring"},
			{"dateformat", "Custom date format when listing mail. Format may include: " +
					"yy | yyyy = year; " +
					"MM | MMM = month; " +
					"dd = day in month; " +
					"DD = day in year; " +
					"HH = hour in day (0-23); " +
					"hh = hour in am/pm (1-12); " +
					"mm = minute in hour; " +
					"ss = second in minute; " +
					"SSS = millisecond; " +
					"w = week in year; " +
					"w = week in year; " +
					"W = week in month; " +
					"a = am/pm marker; " +
					"z | Z | zzzz = time zone. ", "dateformat"},
			{"separator", "Custom field separator when listing mails. Default is comma (,).", "str"},
			{"quotechar", "Custom field quote character when listing mails. Default is none.", "str"},
			{"saveas", "Save mails when listing mail. Use format-option to modify output format, for example, CSV file. ", "filename"},
			{"append", "Append mails to existing file. Use with saveas-option."},
	};
	
	/**
	 * Assigned at the start of execute and read by every private helper, so none of them may run
	 * before execute has set it.
	 */
	protected CommandContext cmdCtx;

	/**
	 * Registers the command name and description, then adds every row of cmdOptions as a command
	 * option in table order.
	 */
	public ListMail() {
		this.setName("list");
		this.setDescription("List/read mail using POP3/IMAP.");
		for (String[] option : this.cmdOptions) {
			this.addGenericCommandOption(option);
		}
	}

	/**
	 * Either reads a local message file, or builds a JavaMail session from the options and hands
	 * it to listMail; every failure ends in the catch block below.
	 */
	@Override
	public void execute() {
		
		try {
			
			// System properties serve as the session configuration, so the host and port entries
			// put below are also visible to the rest of the process.
			Properties props = System.getProperties();

			this.cmdCtx = getCommandContext();
			
			// --readmessage works on a local source file and returns before any server option is
			// read, so server, user and password are not required in that mode.
			if (this.cmdCtx.hasCmdLineOption("readmessage")) {
				Message msg = new EMailMessage(this.cmdCtx.getCmdLineOptionValue("readmessage"));
				readMessage(msg);
				return;
			}

			String protocol = "pop3"; // default protocol
			Map<String, List<String>> cmdOptions = this.cmdCtx.getCmdLineOptions();
			
			// The two flags combine into pop3, imap, pop3s or imaps; that name is both the
			// property prefix and the Store type requested in listMail.
			if (cmdOptions.containsKey("imap")) {
				protocol = "imap";
			}

			if (cmdOptions.containsKey("ssl")) {
				protocol = protocol + "s";
			}
			// For example --imap --ssl gives the property mail.imaps.host.
			String hostProperty = "mail." + protocol + ".host";
			// getServer throws CommandException without --server, which ends the run through the
			// catch block below.
			props.put(hostProperty, this.getServer());
			
			if (cmdOptions.containsKey("serverport")) {
				String port = this.cmdCtx.getCmdLineOptionValue("serverport");
				if (port != null && !port.equals("")) {
					// A non-numeric port is reported but does not stop the run; no port property
					// is set, so the provider's default port applies.
					try {
						int portNumber = Integer.parseInt(port);
						props.put("mail." + protocol + ".port", portNumber);
					} catch (NumberFormatException nfe) {
						error(nfe.getMessage());
						logger.error(nfe.getMessage(), nfe);
					}
				}
			}
			
			// Throws CommandException when --user or --password is absent.
			Authenticator auth = getAuthenticator();
			Session session = Session.getDefaultInstance(props, auth);
			
			if (cmdOptions.containsKey("debug")) {
				session.setDebug(true);
			}
			
			listMail(session, protocol);

		} catch (Throwable t) {
			// Any failure, including the CommandExceptions for missing options, is logged, shown
			// to the user and turned into the command's error code in RuntimeContext.RETURN_VALUE.
			logger.error(t.getMessage(), t);
			error(t.getMessage());
			RuntimeContext.RETURN_VALUE = this.getErrorCode();
			t.printStackTrace();
		}
		
	}

	private void listMail(Session session, String protocol) throws Exception {
		Store store = session.getStore(protocol);
		store.connect();
		
		// Deleting only sets the DELETED flag, which needs a read-write folder; passing expunge to
		// close at the end is what removes flagged messages.
		boolean expunge = false;
		if (this.cmdCtx.hasCmdLineOption("delete") || this.cmdCtx.hasCmdLineOption("delete-after")) {
			expunge = true;
		}
		
		// Defaults to INBOX; with POP3 that is the only folder, so --folder matters only with
		// IMAP.
		String folderName = this.cmdCtx.getCmdLineOptionValue("folder", "INBOX");
		Folder folder = store.getFolder(folderName);
		if (expunge) {
			folder.open(Folder.READ_WRITE);
		} else {
			folder.open(Folder.READ_ONLY);
		}
		
		// count also prints the total when --mailcount is set; an empty folder skips both reading
		// and listing.
		int emails = count(folder);
		
		if (emails == 0) {
			println("No mails.");
		} else {
			// readMail runs first, and when it reads anything it stores nolist as true, which
			// makes listMessages do nothing.
			readMail(folder);
			listMessages(folder);
		}
		
		folder.close(expunge);
		store.close();
	}

	private void readMail(Folder folder) throws Exception {
		// With --search the read options are ignored here, so the search result is listed by
		// listMessages instead, where --view can read each hit.
		if (this.cmdCtx.hasCmdLineOption("search")) {
			return;
		}
		boolean readAll = false;
		// --detach without --read implies --read=all, written back into the command context so the
		// check below picks it up.
		if (!this.cmdCtx.hasCmdLineOption("read") && this.cmdCtx.hasCmdLineOption("detach")) {
			List<String> readAllOption = new Vector<String>();
			readAllOption.add("all");
			this.cmdCtx.modifyCmdLineOptionValue("read", readAllOption);
		}

		if (this.cmdCtx.hasCmdLineOption("read")) {
			String index = this.cmdCtx.getCmdLineOptionValue("read");
			// The default index is the message count, i.e. the newest message; it applies when
			// --read has no value or a non-numeric value other than all or %.
			int mailIndex = folder.getMessageCount();

			if (Utils.isInteger(index)) {
				mailIndex = Integer.parseInt(index);
			} else if (index != null && (index.equalsIgnoreCase("all") || index.equals("%"))){
				readAll = true;
			}

			if (readAll) {
				// gcCount cycles 0 to 5, so System.gc runs after every sixth message read, e.g.
				// after messages 6, 12 and 18.
				int gcCount = 0;
				int start = 1;
				int end = folder.getMessageCount();
				// JavaMail message numbers are 1-based, hence the loop from 1 to the count
				// inclusive.
				for (int i = start; i <= end; i++) {
					try {
						Message message = folder.getMessage(i);
						print("[" + i + "] ");
						readMessage(message);
						if (gcCount == 5) {
							System.gc();
							gcCount = 0;
						} else {
							gcCount++;
						}
					} catch (Exception e) {
						// A failure on one message becomes a warning and the loop continues with
						// the next message.
						warn(e.getMessage());
						logger.error(e.getMessage(), e);
					}
				}

			} else {

				Message msg = folder.getMessage(mailIndex);
				readMessage(msg);
			}
			// Tells listMessages not to list the folder after messages have been read.
			this.cmdCtx.addVariable("nolist", "true");
		}
		return;
	}
	
	private Message[] getMessages(Folder folder) throws MessagingException {
		// -1 for both bounds requests the whole folder, see the check in the overload below.
		return getMessages(folder, -1, -1);
	}	
	
	private Message[] getMessages(Folder folder, int startIndex, int endIndex) throws MessagingException {
		
		logger.debug("list startIndex: " + startIndex);
		logger.debug("list endIndex: " + endIndex);
		
		Message[] messages;
		// Both bounds must be non-negative to request a range; Folder.getMessages(start, end) is
		// inclusive, so 3 and 7 return five messages.
		if (startIndex >= 0 && endIndex >= 0) {
			messages = folder.getMessages(startIndex, endIndex);
		} else {
			messages = folder.getMessages();
		}
		return messages;
	}
	
	private void listMessages(Folder folder) throws Exception {
		// Listing is skipped when readMail or count stored nolist as true.
		if (!this.cmdCtx.getVariable("nolist").equals("true")) {

			Message[] messages = new Message[]{};
			if (this.cmdCtx.hasCmdLineOption("latest")) {
				String numberOfLatestMails = this.cmdCtx.getCmdLineOptionValue("latest");
				// Example: 50 messages with --latest=5 give start 50 - 5 + 1 = 46 and end 50, the
				// five newest; --latest without a value leaves start equal to end and lists only
				// the newest message.
				int end = folder.getMessageCount();
				int start = end;
				boolean readMails = true;
				if (numberOfLatestMails != null) {
					if (Utils.isInteger(numberOfLatestMails)) {
						start = end - Integer.parseInt(numberOfLatestMails) + 1;
						readMails = true;
					} else {
						// A non-numeric value is reported and messages stays the empty array, so
						// printMessages prints "No mails.".
						error(numberOfLatestMails + " is not a number.");
						readMails = false;
					}
				} 

				if (readMails) {
					messages = getMessages(folder, start, end);
				}

			} else if (this.cmdCtx.hasCmdLineOption("indexes")) {
				String indices = this.cmdCtx.getCmdLineOptionValue("indexes");
				try {
					int start = 1;
					int end = folder.getMessageCount();
					// Accepted forms: "3" lists from 3 to the last message, "3:7" lists 3 to 7,
					// and "3:x" or "3:" keeps the end at the message count; a non-numeric start
					// throws NumberFormatException, which the catch below reports.
					if (Utils.isInteger(indices)) {
						start = Integer.parseInt(indices);
					} else {
						String[] indexes = indices.split(":");
						start = Integer.parseInt(indexes[0]);
						if (indexes.length > 1 && Utils.isInteger(indexes[1])) {
							end = Integer.parseInt(indexes[1]);
						}
					}

					messages = getMessages(folder, start, end);

				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					error(e.getMessage() + ": Error in start or end index.");
				}
			} else if (this.cmdCtx.hasCmdLineOption("search")) {
				// Every --search value becomes one condition; parseSearchString combines them.
				List<String> searchTerm = this.cmdCtx.getCmdLineOptionValues("search");
				messages = searchMessages(folder, searchTerm);
				
			} else {
				
				messages = getMessages(folder);
			}

			printMessages(messages);
		}
	}
	
	private Message[] searchMessages(Folder folder, List<String> searchStrings) throws Exception {
		
		SearchTerm search = parseSearchString(searchStrings);
		Message[] messages = folder.search(search);
		
		return messages;
	}
	
	private SearchTerm parseSearchString(List<String> searchStrings) throws Exception {
		SearchTerm searchTerm = null;
		
		boolean andOperator = true;
		// --or switches the combination of several conditions from AndTerm to OrTerm; with a
		// single condition it has no effect.
		if (this.cmdCtx.hasCmdLineOption("or")) {
			andOperator = false;
		}
		
		List<SearchTerm> searchTerms = new Vector<SearchTerm>();
		
		// parse each term from command line
		for (String searchString : searchStrings) {
			SearchTerm condTerm = parseCondition(searchString);
			searchTerms.add(condTerm);
		}
		
		int termsSize = searchTerms.size();
		logger.debug("searchTerms: " + searchTerms);
		SearchTerm term;
		// A single condition is returned as is rather than wrapped; at least one --search value is
		// expected, since get(0) is read otherwise.
		if (termsSize > 1) {
			SearchTerm[] terms = searchTerms.toArray(new SearchTerm[termsSize]);
			if (andOperator) {
				term = new AndTerm(terms);
			} else {
				term = new OrTerm(terms);
			}
		} else {
			term = searchTerms.get(0);
		}
		logger.debug("searchTerm class: " + term.getClass().getName());
		
		return term;
	}
	
	private SearchTerm parseCondition(String condition) throws Exception {
		SearchTerm term = null;
		boolean notTerm = false;
		
		// A leading "!" negates the whole condition; it is stripped before parsing and applied as
		// a NotTerm at the end.
		if (condition.startsWith("!")) {
			notTerm = true;
			condition = condition.substring(1);
		}
		
		// Tokens are split on single spaces: first the target, then the operator, and the rest
		// rejoined with single spaces as the pattern. "!SUBJECT CONTAINS weekly report" gives
		// SUBJECT, CONTAINS, "weekly report" and negation.
		String[] params = condition.split(" ");
		
		// valueOf matches enum names exactly and case-sensitively, so "subject" or an unknown word
		// throws IllegalArgumentException; fewer than two tokens throws
		// ArrayIndexOutOfBoundsException.
		SEARCH_TARGET target = SEARCH_TARGET.valueOf(params[0]);
		SEARCH_OPERATOR operator = SEARCH_OPERATOR.valueOf(params[1]);
		
		StringBuffer patternBuffer = new StringBuffer();
		for (int i = 2; i < params.length; i++) {
			patternBuffer.append(params[i]);
			if (i+1 < params.length) {
				patternBuffer.append(" ");
			}
		}
		
		String searchPattern = patternBuffer.toString();
		InternetAddress addr = null;
		
		// Each target accepts only certain operators and throws CommandException otherwise, so an
		// unsupported combination fails before any search runs.
		switch (target) {
			case SUBJECT: {
				if (operator != SEARCH_OPERATOR.CONTAINS){
					throw new CommandException("Only CONTAINS operator is supported when searching mail subject.");
				}
				term = new SubjectTerm(searchPattern);
				break;
			}
			case BODY: {
				if (operator != SEARCH_OPERATOR.CONTAINS){
					throw new CommandException("Only CONTAINS operator is supported when searching mail body.");
				}
				term = new BodyTerm(searchPattern);
				break;
			}
			case SENTDATE: {
				// Every operator except CONTAINS maps to a ComparisonTerm constant through
				// getComparison, so rejecting CONTAINS here keeps its -1 result from reaching
				// SentDateTerm.
				if (operator == SEARCH_OPERATOR.CONTAINS) {
					throw new CommandException("CONTAINS operator is not supported when searching sent date.");
				}
				// required format: yyyymmddhhmmss
				term = new SentDateTerm(getComparison(operator), getDate(searchPattern));
				break;
			}
			case FROM: {
				if (operator != SEARCH_OPERATOR.EQ && operator != SEARCH_OPERATOR.CONTAINS){
					throw new CommandException("Only EQ and CONTAINS operators are supported when searching sender address.");
				}
				// CONTAINS uses FromStringContainsTerm with the raw pattern, while EQ parses the
				// pattern as an InternetAddress and throws AddressException when it is not a valid
				// address.
				if (operator == SEARCH_OPERATOR.CONTAINS) {
					term = new FromStringContainsTerm(searchPattern);
				} else {
					addr = new InternetAddress(searchPattern);
					term = new FromTerm(addr);
				}
				break;
			}
			case CC: {
				if (operator != SEARCH_OPERATOR.EQ){
					throw new CommandException("Only EQ operator is supported when searching recipient address.");
				}
				// CC and TO compare against one parsed address; text that is not a valid address
				// throws AddressException.
				addr = new InternetAddress(searchPattern);
				term = new RecipientTerm(RecipientType.CC, addr);
				break;
			}
			case TO: {
				if (operator != SEARCH_OPERATOR.EQ){
					throw new CommandException("Only EQ operator is supported when searching recipient address.");
				}
				addr = new InternetAddress(searchPattern);
				term = new RecipientTerm(RecipientType.TO, addr);
				break;
			}
		}
		
		if (notTerm) {
			term = new NotTerm(term);
		}
		
		return term;
	}
	
	private Date getDate(String searchDatePattern) throws ParseException {
		// Parsed in the default time zone by a lenient SimpleDateFormat; text it cannot parse
		// raises ParseException, which ends the command.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.parse(searchDatePattern);
	}
	
	private int getComparison(SEARCH_OPERATOR operator) {
		switch(operator) {
			case LE: return ComparisonTerm.LE;
			case GE: return ComparisonTerm.GE;
			case GT: return ComparisonTerm.GT;
			case LT: return ComparisonTerm.LT;
			case NE: return ComparisonTerm.NE;
			case EQ: return ComparisonTerm.EQ;
		}
		// Reached only for CONTAINS, the one constant without a case above.
		return -1;
	}
	
	private int count(Folder folder) throws MessagingException {
		int messageCount = folder.getMessageCount();
		// Besides printing the total, --mailcount stores nolist so the run shows only the count.
		if (this.cmdCtx.hasCmdLineOption("mailcount")) {
			println("Total mails in %s: %d.", folder.getName(), messageCount);
			this.cmdCtx.addVariable("nolist", "true");
		}
		return messageCount;
	}
	
	private void printMessages(Message[] messages) throws Exception {
		
		// --count prints only the size of the result, e.g. the number of search hits, without
		// formatting any message.
		if (!this.cmdCtx.hasCmdLineOption("count")) {
			if (messages.length == 0) {
				println("No mails.");
			}
            File csvFile = null;
            PrintStream ps = null;
            // --append opens the --saveas file in append mode; without it an existing file is
            // overwritten.
            boolean append = this.cmdCtx.hasCmdLineOption("append");
			if (this.cmdCtx.hasCmdLineOption("saveas")) {
				String fileName = this.cmdCtx.getCmdLineOptionValue("saveas");
				// --saveas without a value is reported and nothing is listed.
				if (fileName == null) {
					error("File name missing.");
                    return;
                }
                csvFile = new File(fileName);
                ps = new PrintStream(new FileOutputStream(csvFile, append));
			}
			try {
				for (int i = 0; i < messages.length; i++) {
					Message msg = messages[i];
					// printMessage prints each line itself unless --saveas is set, so with
					// --saveas the lines go only to the file.
					String mailLine = printMessage(msg);
					if (csvFile != null) {
						ps.println(mailLine);
					}
				}

				if (csvFile != null) {
					ps.flush();
					ps.close();
					println("Mails saved.");
				}
			} finally {
				// Also closes the stream when formatting a message throws; after the normal close
				// above it has no further effect.
				IOUtils.closeQuietly(ps);
			}

		} else {
			println("Number of emails: %d.", messages.length);
		}
	}
	
	private String printMessage(Message msg) throws Exception {
		
		// --view reads each listed message in full instead of formatting a line.
		if (this.cmdCtx.hasCmdLineOption("view")) {
			print("[ " + msg.getMessageNumber() + "] ");
			readMessage(msg);
			return null; // we do not export message to file in --view mode
		}
		
		// With the defaults, fields are unquoted and comma-separated, e.g. 12,sender,subject,date
		// for the default format.
		String quoteChar = this.cmdCtx.getCmdLineOptionValue("quotechar", "");
		String separator = this.cmdCtx.getCmdLineOptionValue("separator", ",");

		logger.trace("separator: " + separator);
		
		quoteChar = Utils.unEscapeEscapeChars(quoteChar);
		separator = Utils.unEscapeEscapeChars(separator);
		
		List<String> fieldsToPrint = new Vector<String>();
		
		// The default 1fsd yields message number, first From address, subject and sent date; each
		// format character adds one field in the given order, characters without a case below are
		// ignored, and "ss" prints the subject twice.
		String formatString = this.cmdCtx.getCmdLineOptionValue("format", "1fsd");
		
		char[] charsToRead = formatString.toCharArray();
		for (char formatChar : charsToRead) {
			
			switch(formatChar) {
				case '1': {
					String msgNumber = String.valueOf(msg.getMessageNumber());
					fieldsToPrint.add(msgNumber);
					break;
				}
				case 'B': {
					String body = getMailBody(msg);
					// B flattens the body onto one line so it fits a single row of a saved file; b
					// keeps the line breaks.
					body = body.replaceAll("\r", " ");
					body = body.replaceAll("\n", " ");
					body = body.replaceAll("\t", " ");
					fieldsToPrint.add(body);
					break;
				}
				case 'F': {
					// getSender reads the Sender header, which is distinct from From; "none" marks
					// its absence.
					Address sender = ((MimeMessage) msg).getSender();
					if (sender != null) {
						fieldsToPrint.add(sender.toString());
					} else {
						fieldsToPrint.add("none");
					}
					break;
				}
				case 'H': {
					fieldsToPrint.add(getAllHeadersAsString(msg));
					break;
				}
				case 'I': {
					// Several header values are joined with ";"; an absent header gives an empty
					// field.
					String[] msgId = msg.getHeader("message-id");
					String id = "";
					if (msgId != null) {
						id = Utils.concat(msgId, ";");
					}
					fieldsToPrint.add(id);
					break;
				}
				case 'M': {
					String[] mailers = msg.getHeader("x-mailer");
					String mailer = "";
					if (mailers != null) {
						mailer = Utils.concat(mailers, ";");
					}
					fieldsToPrint.add(mailer);
					break;
				}
				case 'S': {
					fieldsToPrint.add(MailUtil.getSource(msg));
					break;
				}				
				case 'a': {
					List<String> attNames = getAttachmentFileNames(msg);
					fieldsToPrint.add(Utils.concat(attNames, ";"));
					break;
				}
				case 'b': {
					fieldsToPrint.add(getMailBody(msg));
					break;
				}
				case 'c': {
					fieldsToPrint.add(getAddresses(msg, RecipientType.CC));
					break;
				}
				case 'd': {
					// Falls back to the received date when there is no sent date, and to "N/A"
					// when neither exists.
					Date sentDate = msg.getSentDate();
					if (sentDate == null) {
						sentDate = msg.getReceivedDate();
					}
					String dateString = "N/A";
					if (sentDate != null) {
						// Without --dateformat the Date.toString form is used.
						if (this.cmdCtx.hasCmdLineOption("dateformat")) {
							String dateFormat = this.cmdCtx.getCmdLineOptionValue("dateformat");
							logger.debug("dateformat: " + dateFormat);
							dateString = Utils.formatDate(dateFormat, sentDate);
						} else {
							dateString = sentDate.toString();
						}
					}
					fieldsToPrint.add(dateString);
					break;
				}
				case 'f': {
					Address[] fromAddr = msg.getFrom();
					// Only the first From address is shown even when several exist.
					if (fromAddr != null) {
						String from = msg.getFrom()[0].toString();
						fieldsToPrint.add(from);
					} else {
						fieldsToPrint.add("none");
					}
					break;
				}
				case 'r': {
					String replyTo = "";
					Address[] replyToAddr = msg.getReplyTo();
					if (replyToAddr != null) {
						replyTo = InternetAddress.toString(replyToAddr);
					}
					fieldsToPrint.add(replyTo);
					break;
				}
				case 's': {
					String subject = msg.getSubject();
					fieldsToPrint.add(subject);
					break;
				}
				case 't': {
					fieldsToPrint.add(getAddresses(msg, RecipientType.TO));
					break;
				}
				case 'z': {
					fieldsToPrint.add(String.valueOf(msg.getSize()));
					break;
				}
			}
		}
		
		Iterator<String> iter = fieldsToPrint.iterator();
		StringBuffer sb = new StringBuffer();
		while (iter.hasNext()) {
			String field = iter.next();
			// The quote string wraps every field and the separator goes only between fields, e.g.
			// quote " and separator ; give "12";"sender";"subject".
			sb.append(quoteChar);
			sb.append(field);
			sb.append(quoteChar);
			if (iter.hasNext()) {
				sb.append(separator);
			}
		}

		String mailLine = sb.toString();
		// When saving, the line is only returned to printMessages and not printed.
		if (!this.cmdCtx.hasCmdLineOption("saveas")) {
			println(mailLine);
        }
        return mailLine;
	}
	
	private void readMessage(Message msg) throws Exception {
		
		// --delete-after lets the source, headers and detach steps continue, so the message is
		// processed first and deleted at the end.
		boolean hasDeleteAfter = this.cmdCtx.hasCmdLineOption("delete-after");
		
		// --delete only flags the message after confirmation and returns without showing anything
		// else; the flag takes effect when listMail closes the folder with expunge.
		if (this.cmdCtx.hasCmdLineOption("delete")) {
			String subject = msg.getSubject();
			Address[] from = msg.getFrom();
			String fromText = "unknown";
			if (from != null) {
				fromText = from[0].toString();
			}
			boolean delete = false;
			if (this.cmdCtx.hasCmdLineOption("noconfirm")) {
				delete = true;
			} else {
				// Any answer other than yes, in any letter case, keeps the message.
				String answer = prompt("Are you sure to delete message \"" + subject + "\" from " + fromText + " (yes/no)? ");
				if (answer.equalsIgnoreCase("yes")) {
					delete = true;
				}
			}
			
			if (delete) {
				msg.setFlag(Flags.Flag.DELETED, true);
				println("Message deleted.");
			} else {
				println("Message not deleted.");
			}
			return;
		}
		
		// Steps run in a fixed order: source, headers, detach, then body output; each of the first
		// three ends the method unless --delete-after asks to continue.
		if (this.cmdCtx.hasCmdLineOption("source")) {
			MailUtil.printSource(msg);
			if (!hasDeleteAfter) {
				return;
			}
		}

		if (this.cmdCtx.hasCmdLineOption("headers")) {
			Enumeration<Header> headers = msg.getAllHeaders();
			while (headers.hasMoreElements()) {
				Header header = headers.nextElement();
				println("%s: %s", header.getName(), header.getValue());
			}
			if (!hasDeleteAfter) {
				return;
			}
		}
		
		if (this.cmdCtx.hasCmdLineOption("detach")) {
			detachAttachments(msg);
			// After detaching, the body is built only when a PDF or text file is also wanted or
			// deletion follows.
			if (!(this.cmdCtx.hasCmdLineOption("pdf") || this.cmdCtx.hasCmdLineOption("txt") || hasDeleteAfter)) { // detach only
				return;
			}
		}
		
		List<String> headerLines = getHeadersForPrint(msg);
		List<String> attachementFileNames = getAttachmentFileNames(msg);
		
		// Built whenever this point is reached, including in --delete-after mode where it is not
		// printed.
		String printableContent = getMailBody(msg);
		
		if (this.cmdCtx.hasCmdLineOption("pdf") || this.cmdCtx.hasCmdLineOption("txt")) {

			Address[] sender = msg.getFrom();
			String fromAddress = "unknown";
			if (sender != null) {
				InternetAddress addr = (InternetAddress) sender[0];
				fromAddress = addr.getAddress();
				
			}
			
			// The pdf value is tried first and the txt value second, so one given name serves
			// whichever output is requested.
			String pdfFileName = this.cmdCtx.getCmdLineOptionValue("pdf");
			if (pdfFileName == null) {
				pdfFileName = this.cmdCtx.getCmdLineOptionValue("txt");
			}
			
			// When --txt is present a generated name gets .txt, even if --pdf is present too.
			String extension = ".pdf";
			if (this.cmdCtx.hasCmdLineOption("txt")) {
				extension = ".txt";
			}
			
			// Generated name example: a From address a/b:c becomes a_b_c, then "_", the 14-digit
			// yyyyMMddHHmmss timestamp and the extension; the current time is used when the
			// message has neither a sent nor a received date.
			if (pdfFileName == null) {
				Date sentDate = msg.getSentDate();
				if (sentDate == null) {
					sentDate = msg.getReceivedDate();
				}
				if (sentDate == null) {
					sentDate = new Date();
				}
				String fromFileNamePart = fromAddress.replace('/', '_').replace('\\', '_').replace(':', '_');
				pdfFileName = fromFileNamePart + "_" + Utils.formatDate("yyyyMMddHHmmss", sentDate) + extension;
			}
			String dir = null;
			if (this.cmdCtx.hasCmdLineOption("dir")) {
				dir = this.cmdCtx.getCmdLineOptionValue("dir");
			}
			// --dir places the file under that directory; otherwise it is relative to the working
			// directory.
			File pdfFile = (dir == null ? new File(pdfFileName) : new File(dir, pdfFileName));
			
			// FULL_PROGRAM_NAME from the container's Constants component becomes the PDF creator
			// field.
			Constants constants = RuntimeContext.CONTAINER.getComponent(Constants.class);

			String subject = msg.getSubject();
			if (subject == null) {
				subject = "";
			}
			
			// The header block shared by PDF and text output: one line per header, then attachment
			// names joined with ", ", then a line break.
			StringBuffer sb = new StringBuffer();
			for (String hl : headerLines) {
				sb.append(hl);
				sb.append("\n");
			}
			
			if (!attachementFileNames.isEmpty()) {
				sb.append("Attachments: ");
				Iterator<String> i = attachementFileNames.iterator();
				while (i.hasNext()) {
					sb.append(i.next());
					if (i.hasNext()) {
						sb.append(", ");
					}
				}
			}
			sb.append("\n");
			
			if (this.cmdCtx.hasCmdLineOption("pdf")) {
				Document pdfDoc = new Document();
				// PdfWriter binds the document to the file stream; the document must be opened
				// before paragraphs are added and closed to finish the file.
				PdfWriter.getInstance(pdfDoc, new FileOutputStream(pdfFile));
				pdfDoc.addCreator(constants.FULL_PROGRAM_NAME);
				pdfDoc.addSubject(subject);
				pdfDoc.addAuthor(fromAddress);
				pdfDoc.open();

				pdfDoc.add(new Paragraph(sb.toString()));
				pdfDoc.add(new Paragraph(printableContent));

				pdfDoc.close();
				println("PDF created. File name: " + pdfFileName);
				pdfDoc = null;
			}
			
			if (this.cmdCtx.hasCmdLineOption("txt")) {
				FileWriter fw = new FileWriter(pdfFile);
				fw.write(sb.toString());
				fw.write(printableContent);
				fw.close();
				println("Mail saved. File name: " + pdfFileName);
			}
			

		} else { // print mail content to terminal
			// In --delete-after mode nothing is printed here; the message is only deleted after
			// confirmation below.
			if (!hasDeleteAfter) {
				printLines(headerLines);
				printInSingleLineLines("Attachments: ", attachementFileNames);
				println();
				println(printableContent);
			}
		}
		
		// This prompt shows neither subject nor sender, unlike the one for --delete.
		if (hasDeleteAfter) {
			boolean delete = false;
			if (this.cmdCtx.hasCmdLineOption("noconfirm")) {
				delete = true;
			} else {
				String answer = prompt("Are you sure to delete message (yes/no)? ");
				if (answer.equalsIgnoreCase("yes")) {
					delete = true;
				}
			}
			if (delete) {
				msg.setFlag(Flags.Flag.DELETED, true);
				println("Message deleted.");
			} else {
				println("Message not deleted.");
			}
		}
		return;
	}
	
	private String getMailBody(Message msg) throws Exception {
		
		StringBuffer printableContent = new StringBuffer();
		
		// MailUtil.getMessageContent yields a String, a Multipart or another object; the last case
		// is reported by unknownContentInfo and gives an empty body.
		Object rawContent = MailUtil.getMessageContent(msg);
		ContentType msgContentType = new ContentType(msg.getContentType());
		logger.debug("Content type: " + msgContentType);
		logger.debug("Content class instance: " + rawContent.getClass().getName());

		if (rawContent instanceof String) {
			String content = (String) rawContent;

			if (msgContentType.match("text/plain")) {
				// Plain text is run through the transfer encoding named in the header, e.g.
				// quoted-printable; without the header the content is used unchanged.
				String[] encoding = msg.getHeader("content-transfer-encoding");
				if (encoding != null) {
					logger.debug("message encoding: "
							+ encoding[0]);
					content = decodeTextContent(encoding[0], content,
							msgContentType);
				}
				printableContent.append(content);
				printableContent.append(LINE_SEPARATOR);
			} else if (msgContentType.match("text/html")) {
				printableContent.append(renderHtml(content));
				printableContent.append(LINE_SEPARATOR);
			} else {
				printableContent.append(content);
				printableContent.append(LINE_SEPARATOR);
			}

		} else if (rawContent instanceof Multipart) {

			Multipart mailContent = (Multipart) rawContent;
			Map<String, String> bodyContents = new Hashtable<String, String>();

			// processMultipart fills bodyContents keyed by MIME type; with --partinfo it writes
			// part details straight into printableContent instead.
			processMultipart(mailContent, printableContent, bodyContents);

			logger.debug("bodyContents: " + bodyContents);
			
			if (!bodyContents.isEmpty()) {
				// Preference among collected parts: text/plain, then text/html, otherwise every
				// collected value in Hashtable iteration order, which is unspecified.
				if (bodyContents.containsKey("text/plain")) { // alternative
					logger.debug("print text/plain");
					printableContent
							.append(bodyContents.get("text/plain"));
					printableContent.append(LINE_SEPARATOR);

				} else if (bodyContents.containsKey("text/html")) {
					logger.debug("print text/html");
					printableContent.append(bodyContents.get("text/html"));
					printableContent.append(LINE_SEPARATOR);
				} else { // print all parts
					logger.debug("print all parts");
					Collection<String> values = bodyContents.values();
					for (String content : values) {
						printableContent.append(content);
						printableContent.append(LINE_SEPARATOR);
					}
				}
			}

		} else {
			unknownContentInfo(msg);
		}
		
		return printableContent.toString();
	}
	
	private void processMultipart(Multipart mailContent, StringBuffer printableContent, Map<String, String> bodyContents) throws Exception {
		
		int numberOfBodyParts = mailContent.getCount();
		// Only the direct parts of this multipart are visited; a nested multipart/alternative is
		// reduced through getText further down.
		for (int i = 0; i < numberOfBodyParts; i++) {
			
			MimeBodyPart bodyPart = (MimeBodyPart) mailContent.getBodyPart(i);
			
			logger.trace("processMultiPart: bodypart class: " + bodyPart.getClass().getName());

			// --partinfo replaces the body with each part's headers and size; no part content is
			// collected then.
			if (this.cmdCtx.hasCmdLineOption("partinfo")) {
				printableContent.append("Headers for MIME part: " + i);
				printableContent.append(LINE_SEPARATOR);
				Enumeration<String> partHeaderLines = bodyPart.getAllHeaderLines();

				while (partHeaderLines.hasMoreElements()) {
					printableContent.append(partHeaderLines.nextElement());
					printableContent.append(LINE_SEPARATOR);
				}
				int partSize = bodyPart.getSize();
				String size = Integer.toString(partSize);
				// getSize returns -1 when the size cannot be determined, shown as "unknown".
				if (partSize == -1) {
					size = "unknown";
				}
				printableContent.append("Size (bytes): " + size);
				printableContent.append(LINE_SEPARATOR);
				printableContent.append(LINE_SEPARATOR);

			} else if (bodyPart.isMimeType("text/*")) {

				String partContent = (String) bodyPart.getContent();
				logger.trace("partContent: " + partContent);
				
				String partContentType = "";

				// Plain parts are decoded through decodeTextContent(MimeBodyPart); HTML parts are
				// rendered as text.
				if (bodyPart.isMimeType("text/plain")) {
					partContentType = "text/plain";
					partContent = decodeTextContent(bodyPart);
				}
				if (bodyPart.isMimeType("text/html")) {
					partContentType = "text/html";
					partContent = renderHtml(partContent);
				}
				
				logger.trace("partContent after decode/render: " + partContent);

				// content type is used as key
				String existingPart = bodyContents.put(partContentType,
						partContent);

				// if several same mime types encountered, concat
				// contents
				if (existingPart != null) {
					// put replaced the earlier value, so it is restored in front: parts A then B
					// give A, two line separators, B under one key.
					partContent = existingPart + LINE_SEPARATOR
							+ LINE_SEPARATOR + partContent;
					bodyContents.put(partContentType, partContent);
				}
			} else {
				
				String contentType = bodyPart.getContentType();
				
				logger.warn("Body part not text type: " + contentType + " of class: "
						+ bodyPart.getClass().getName());
				
				
				// Everything after "name=", with quotes removed and trimmed, is the file name;
				// image/png; name="logo.png" gives logo.png.
				if (contentType.contains("name=")) {
					logger.debug("Content type contains name attribute, could be attachment");
					Object content = bodyPart.getContent();
					// Only base64 content, delivered as a BASE64DecoderStream, is written here;
					// other encodings are skipped.
					if (content instanceof BASE64DecoderStream) {
						int ind = contentType.indexOf("name=");
						String fileName = contentType.substring(ind + 5);
						fileName = fileName.replace("\"", "").trim();

						// With the ATTACHMENT disposition getAttachmentFile does not return null;
						// an existing file of that name is left untouched.
						File attachmentFile = getAttachmentFile(fileName, Part.ATTACHMENT);
						if (!attachmentFile.exists()) {
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(attachmentFile));
							BufferedInputStream bis = new BufferedInputStream((InputStream) content);
							
							// Copies in 64-byte chunks until read returns -1.
							int size = 64;
							byte[] buffer = new byte[size];
							int bytesRead = bis.read(buffer, 0, size);
							while (bytesRead > -1) {
								bos.write(buffer, 0, bytesRead);
								bytesRead = bis.read(buffer, 0, size);
							}
							bos.flush();
							bos.close();
							bis.close();
							println("Inline attachment %s saved.", fileName);

							buffer = null;
							content = null;
							bis = null;
							bos = null;
						}
					}
				}
				// The key is whatever type names getText appended, e.g. "text/plaintext/html" when
				// both variants were seen, which matches neither preferred key in getMailBody and
				// so prints through the all-parts branch unless a text/plain or text/html key also
				// exists.
				if (bodyPart.isMimeType("multipart/alternative")) {
					StringBuffer alternativeType = new StringBuffer();

					String text = getText(bodyPart, alternativeType);

					// content type is used as key
					bodyContents.put(alternativeType.toString(), text);
				}

			}
		}
	}
	
	private String getText(Part part, StringBuffer contentType) throws MessagingException, IOException {
		// A leaf text part: HTML is rendered to text, other text types are returned unchanged, and
		// contentType is not touched.
		if (part.isMimeType("text/*")) {
			String content = (String) part.getContent();
			boolean textIsHtml = part.isMimeType("text/html");
			if (textIsHtml) {
				content = renderHtml(content);
			}
			return content;
		}

		if (part.isMimeType("multipart/alternative")) {
			// prefer html text over plain text
			Multipart multipart = (Multipart) part.getContent();
			String text = null;
			// The first text/plain part is kept as a fallback, a text/html part returns at once,
			// and any other part type is returned as soon as it is met; with no HTML, the plain
			// text is returned after the loop.
			for (int i = 0; i < multipart.getCount(); i++) {
				Part bodyPart = multipart.getBodyPart(i);

				if (bodyPart.isMimeType("text/plain")) {
					contentType.append("text/plain");
					if (text == null) {
						text = getText(bodyPart, contentType);
					}
					continue;
				} else if (bodyPart.isMimeType("text/html")) {
					contentType.append("text/html");
					String content = getText(bodyPart, contentType);
					if (content != null) {
						return content;
					}
				} else {
					return getText(bodyPart, contentType);
				}
			}
			return text;
		} else if (part.isMimeType("multipart/*")) {
			// Other multipart types only produce a warning and give null.
			warn("Can not handle " + part.getContentType());

		}

		return null;
	}
	
	private String renderHtml(String html) {
		Source source = new Source(html);
		// Uses Jericho's default renderer settings to lay the markup out as plain text.
		String renderedText = source.getRenderer().toString();
		return renderedText;
	}

	private String decodeTextContent(MimeBodyPart part) throws Exception {
		String encoding = part.getEncoding();
		logger.debug("Encoding: " + encoding);
		// A missing Content-Transfer-Encoding is treated as quoted-printable.
		if (encoding == null) {
			encoding = "quoted-printable";
		}
		ContentType contentType = new ContentType(part.getContentType());
		String partContent = (String) part.getContent();
		return decodeTextContent(encoding, partContent, contentType);
	}
	
	private String decodeTextContent(String encoding, String content, ContentType contentType) {
		String decodedContent = content;
		
		// The charset parameter is only logged; getBytes and ByteArrayOutputStream.toString both
		// use the platform default charset.
		String charSet = contentType.getParameter("charset");
		logger.debug("part charset: " + charSet);

		ByteArrayInputStream bis = new ByteArrayInputStream(content.getBytes());
		
		try {
			// MimeUtility.decode wraps the stream for a known encoding name and throws
			// MessagingException for an unknown one.
			InputStream decoded = MimeUtility.decode(bis, encoding);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int byteRead = decoded.read();
			while (byteRead > -1) {
				baos.write(byteRead);
				byteRead = decoded.read();
			}
			decoded.close();
			
			decodedContent = baos.toString();
			
		} catch (Exception e) {
			// On any decoding failure the error is logged and the undecoded content is returned.
			logger.error(e.getMessage(), e);
		}

		return decodedContent;
	}
	
	private void detachAttachments(Message msg) throws Exception {
		// Requests garbage collection before loading the message content, as readMail does every
		// sixth message.
		System.gc();
		Object content = MailUtil.getMessageContent(msg);

		String mailDisposition = msg.getDisposition();
		logger.debug("detaching: content disposition: " + mailDisposition);
		boolean includesAttachments = false;
		// A message whose own disposition is attachment is one attachment: it is written only with
		// a file name and base64 content, otherwise its content details are printed.
		if (mailDisposition != null
				&& mailDisposition.equals(Part.ATTACHMENT)) {
			String fileName = msg.getFileName();
			fileName = MailUtil.decodeRFC1522(fileName);
			
			if (fileName != null && content instanceof BASE64DecoderStream) {
				
				File attachmentFile = getAttachmentFile(fileName, Part.ATTACHMENT);
				// Unlike processMultipart, an existing file with the same name is overwritten
				// here.
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(attachmentFile));
				BufferedInputStream bis = new BufferedInputStream((InputStream) content);
				
				int size = 64;
				byte[] buffer = new byte[size];
				int bytesRead = bis.read(buffer, 0, size);
				while (bytesRead > -1) {
					bos.write(buffer, 0, bytesRead);
					bytesRead = bis.read(buffer, 0, size);
				}
				bos.flush();
				bos.close();
				bis.close();
				println("%s saved.", fileName);
				includesAttachments = true;

				buffer = null;
				content = null;
				bis = null;
				bos = null;

			} else {
				unknownContentInfo(msg);
			}

		} else if (content instanceof Multipart) {

			Multipart mailContent = (Multipart) content;
			int numberOfBodyParts = mailContent.getCount();
			// Each top-level part with a file name and an inline or attachment disposition is
			// saved with saveFile; getAttachmentFile returns null for the rest, so body text parts
			// are skipped and nested multiparts are not searched.
			for (int i = 0; i < numberOfBodyParts; i++) {

				MimeBodyPart bodyPart = (MimeBodyPart) mailContent.getBodyPart(i);
				String attachmentFileName = bodyPart.getFileName();
				attachmentFileName = MailUtil.decodeRFC1522(attachmentFileName);
				
				String disposition = bodyPart.getDisposition();
				
				File attachmentFile = getAttachmentFile(attachmentFileName, disposition);
				
				if (attachmentFile != null) {
					bodyPart.saveFile(attachmentFile);
					println("%s saved.", attachmentFileName);
					includesAttachments = true;
				}
			}		
		}
		// Also printed when a single-part message without attachment disposition is detached.
		if (!includesAttachments) {
			println("No attachments.");
		}
		return;
	}
	
	private String getAllHeadersAsString(Message msg) throws MessagingException  {
		
		// Builds Name: value lines joined by the line separator, with none after the last; used
		// for the H format field.
		Enumeration<Header> headers = msg.getAllHeaders();
		StringBuffer sb = new StringBuffer();
		while (headers.hasMoreElements()) {
			Header header = headers.nextElement();
			sb.append(header.getName());
			sb.append(": ");
			sb.append(header.getValue());
			if (headers.hasMoreElements()) {
				sb.append(IOUtils.LINE_SEPARATOR);
			}
		}
		return sb.toString();
	}
	
	private void unknownContentInfo(Message msg) throws Exception {
		String contentType = msg.getContentType();
		// Loads the content again only to name its class for the user.
		String contentClassName = MailUtil.getMessageContent(msg).getClass().getName();
		logger.info("Content is of type: " + contentType + ". Class is instance of: " + contentClassName);
		println("Unknown content.");
		println("Content type is    : " + contentType);
		println("Handler instance is: " + contentClassName);
		println("Use --source option to print email source.");
	}

	/**
	 * Returns null for a part without a file name, and unless the disposition is inline or
	 * attachment. Creates the --dir directory when it does not exist.
	 */
	private File getAttachmentFile(String attachmentFileName, String disposition) {
		if (attachmentFileName != null && disposition != null && (disposition.equals(Part.INLINE) || disposition.equals(Part.ATTACHMENT))) {

			// keep only the last name element so attachments cannot be written outside the target directory
			String safeFileName = new File(attachmentFileName).getName();

			// mkdirs also creates missing parent directories of the --dir path.
			String dir = this.cmdCtx.getCmdLineOptionValue("dir");
			
			File attachmentFile;
			if (dir != null) {
				File dirFile = new File(dir);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				attachmentFile = new File(dirFile, safeFileName);
			} else {
				attachmentFile = new File(safeFileName);
			}
			return attachmentFile;
		}
		return null;
	}
	
	private List<String> getAttachmentFileNames(Message msg) throws Exception {
		
		List<String> fileNames = new Vector<String>();
		
		Object content = MailUtil.getMessageContent(msg);
		
		// Only direct parts of a multipart are checked; any other content yields an empty list.
		if (content instanceof Multipart) {
			Multipart parts = (Multipart) content;
			int partsCount = parts.getCount();
			for (int i = 0; i < partsCount; i++) {
				BodyPart part = parts.getBodyPart(i);
				String disposition = part.getDisposition();
				if (disposition != null && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
					String fileName = part.getFileName();
					
					fileName = MailUtil.decodeRFC1522(fileName);
					
					if (fileName != null) {
						fileNames.add(fileName);
					} else {
						// Inline or attachment parts without a file name are listed as n/a so they
						// still show in the count.
						fileNames.add("n/a");
					}
				}
			}
		}
		return fileNames;
	}
	
	private List<String> getHeadersForPrint(Message msg) throws MessagingException {
		List<String> lines = new Vector<String>();
		
		Address[] fromAddresses = msg.getFrom();
		String from = "";
		if (fromAddresses != null) {
			// All From addresses are shown here, unlike the f format field, which shows only the
			// first.
			from = InternetAddress.toString(fromAddresses);
		}
		
		String to = getAddresses(msg, RecipientType.TO);
		String cc = getAddresses(msg, RecipientType.CC);
		
		lines.add(String.format("From   : %s", from));
		
		Address[] replyToAddr = msg.getReplyTo();
		if (replyToAddr != null) {
			lines.add(String.format("ReplyTo: %s", InternetAddress.toString(replyToAddr)));
		}

		lines.add(String.format("To     : %s", to));
		// The Cc line appears only when there are CC recipients, and ReplyTo only when getReplyTo
		// returns addresses.
		if (!cc.equals("")) {
			lines.add(String.format("Cc     : %s", cc));
		}
		Date sentDate = msg.getSentDate();
		// Label and formatted date are separate list entries, so the date prints on the line after
		// "Date   :", in the EEE, MMMM d, yyyy 'at' HH:mm:ss form.
		lines.add("Date   : ");
		if (sentDate != null) {
			lines.add(Utils.formatDate("EEE, MMMM d, yyyy 'at' HH:mm:ss", sentDate));
		} else {
			lines.add("N/A");
		}
		lines.add(String.format("Subject: %s", msg.getSubject()));
		
		return lines;
	}
	
	private Authenticator getAuthenticator() throws CommandException {
		String userName = this.cmdCtx.getCmdLineOptionValue("user");
		if (userName == null) {
			throw new CommandException("User name missing.");
		}
		
		String password = this.cmdCtx.getCmdLineOptionValue("password");
		if (password == null) {
			throw new CommandException("Password missing.");
		}
		
		// User name and password are passed on exactly as given on the command line.
		SCLECAuthenticator auth = new SCLECAuthenticator(userName, password);
		return auth;
	}
	
	private String getServer() throws CommandException {
		String server = this.cmdCtx.getCmdLineOptionValue("server");
		if (server == null) {
			throw new CommandException("Mail server missing.");
		}
		return server;
	}
	
	private String getAddresses(Message msg, RecipientType recipientType) throws MessagingException {
		logger.trace("Getting " + recipientType + " recipients.");
		String recipients = "";
		try {
			// InternetAddress.toString joins the addresses with ", ".
			Address[] addrs = msg.getRecipients(recipientType);
			if (addrs != null) {
				recipients = InternetAddress.toString(addrs);
			}
			
		} catch (AddressException e) {
			
			logger.warn(e.getMessage(), e);
			logger.warn("Getting raw values of recipient type " + recipientType);
			// When the addresses cannot be parsed, the raw header values are used;
			// RecipientType.toString gives the header name, such as To or Cc.
			String[] addresses = msg.getHeader(recipientType.toString());
			recipients = Utils.concat(addresses);
		}
		return recipients;		
	}
	
    /**
     * Constant names are the exact upper-case words accepted in --search conditions, resolved by
     * parseCondition with valueOf.
     */
    enum SEARCH_OPERATOR { CONTAINS, LE, GE, GT, LT, NE, EQ };
    enum SEARCH_TARGET { SUBJECT, BODY, SENTDATE, FROM, CC, TO };

}
