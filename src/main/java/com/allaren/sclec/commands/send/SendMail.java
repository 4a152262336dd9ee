/*
 * Implements the "send" command, which builds an email from command line options and sends it over
 * SMTP. execute picks one of four paths from the options present. Each path runs setGenericFields,
 * then setBody, then addAttachments where the mail type allows it, and finally sendMail. CSV mode
 * rewrites the options from each row and calls execute again, once per row. All helpers read
 * options through the cmdCtx field, which execute fills in. Any failure is caught in execute,
 * reported, and recorded in RuntimeContext.RETURN_VALUE.
 */
package com.allaren.sclec.commands.send;

import au.com.bytecode.opencsv.CSVReader;

import com.allaren.sclec.Constants;
import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.configuration.CommandBean;
import com.allaren.sclec.configuration.CommandContext;
import com.allaren.sclec.exceptions.CommandException;
import com.allaren.util.Utils;

import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

public class SendMail extends CommandBean {
	private static Logger logger = Logger.getLogger(SendMail.class);

	/**
	 * The path execute takes; CSV sends one mail per CSV row through the other types.
	 */
	enum MailType {SIMPLE, HTML, MULTIPART, CSV};
	enum AddressType {FROM, REPLYTO, TO, CC, BCC};
	/**
	 * Mapped to X-Priority values 1 to 5 in setPriority, in declaration order.
	 */
	enum EmailImportance {HIGHEST, HIGH, NORMAL, LOW, LOWEST};
	
	/**
	 * Each row is an option name, a help text and, for options that take a value, an argument
	 * label; rows with two entries have no label.
	 */
	private String[][] cmdOptions = {
			{"server", "SMTP server host name.", "hostname" },
			{"serverport", "SMTP server port number. ", "port" },
			{"user", "SMTP server user name.", "smtpuser" },
			{"password", "SMTP server password.", "password" },
			{"from", "Sender address " +
					      " (and optionally name specified as \"SOME NAME <someone@address.net>\").", 
					      "email" },
			{"replyto", "Reply-to address " + 
					       " (and optionally name specified as \"SOME NAME <someone@address.net>\").", 
					       "email" },
			{"to", "Recipient address " + 
					    " (and optionally name specified as \"SOME NAME <someone@address.net>\").", 
					    "email" },
			{"cc", "CC recipient address " + 
					    " (and optionally name specified as \"SOME NAME <someone@address.net>\").", 
					    "email" },
			{"bcc", "BCC recipient address " + 
					     " (and optionally name specified as \"SOME NAME <someone@address.net>\").", 
					    "email" },
			{"subject", "Email subject.", "subject" },
			{"body", "Email body (message).", "msg" },
			{"bodyfile", "Read email body from file.", "filename" },
			{"html", "Send email as HTML." },
			{"alt-body", "Plain text email body when sending HTML message.", "msg"},
			{"tls", "Use TLS when sending mail." },
			{"ssl", "Use SSL when sending mail." },
			{"sslport", "SSL port number. If omitted, uses default port 465.", 
						"port" },
			{"attach", "Attach file or URL content to email.", "filename|URL" },
			{"attach-del", "Delete attachment file(s) after sending. " + 
						          "Use with attach option."},
			{"attach-zip", "ZIP attachment file(s) before sending."},
			{"attach-gzip", "GZIP attachment file(s) before sending."},
			{"csv","Read mails from a CSV-file that " +
					  "includes TAB-separated fields: to, cc, bcc, subject, body, " +
					  "bodyfile, attachment files. Use comma to separate " +
					  "entries within fields such as comma separated list " +
					  "of attachment files.", "csvfilename"},
			{"deletecsv", "Delete CSV-file after sending mails"},
			{"header", "Add custom headers", "NAME:VALUE"},
			{"importance", "Set mail importance. Allowed values are: " +
									"[HIGHEST|HIGH|NORMAL|LOW|LOWEST]", "importance"},
			{"debug", "Show debug info."}
		};
	
	/**
	 * Set at the start of every execute call, so the helpers below can be used only after execute
	 * has set it.
	 */
	protected CommandContext cmdCtx;
	
	/**
	 * Registers every row of cmdOptions on the command.
	 */
	public SendMail() {
		this.setName("send");
		this.setDescription("Send mail using SMTP.");
		
		for (String option[] : this.cmdOptions)
			this.addGenericCommandOption(option);
	}
	
	@Override
	public void execute() {
		this.cmdCtx = this.getCommandContext();
		
		try {
			// Later checks override earlier ones, so csv beats html and html beats attach; for
			// example, attach together with html gives HTML, which still adds the attachments.
			MailType mailType = MailType.SIMPLE;
			
			if (cmdCtx.hasCmdLineOption("attach"))
				mailType = MailType.MULTIPART;
			
			if (cmdCtx.hasCmdLineOption("html"))
				mailType = MailType.HTML;
			
			if (cmdCtx.hasCmdLineOption("csv"))
				mailType = MailType.CSV;
			
			switch (mailType) {
				case SIMPLE:
					this.sendSimpleMail();
					break;
				case HTML:
					this.sendHTMLMail();
					break;
				case MULTIPART:
					this.sendMultiPartMail();
					break;
				case CSV:
					// A missing CSV file throws here and is reported by the catch below.
					String fileName = this.cmdCtx.getCmdLineOptionValue("csv");
					File f = new File(fileName);
					if (f.exists())
						this.mailsFromCSV(f);
					else
						throw new CommandException("CSV file " + fileName + " does not exist.");
					break;
			}
		} catch (Exception e) {
			// In CSV mode, a failing row ends here inside the nested execute call, so the loop in
			// mailsFromCSV moves on to the next row with the error code already set.
			logger.error(e.getMessage(), e);
			this.error(e.getMessage());
			RuntimeContext.RETURN_VALUE = this.getErrorCode();
		}
	}
	
	/**
	 * Sends the body as the HTML part and adds any attachments; attach-del is applied only on the
	 * multipart path.
	 */
	private void sendHTMLMail() throws Exception {
		HtmlEmail email = new HtmlEmail();
		this.setGenericFields(email);		
		this.setBody(email,true);
		this.addAttachments(email);
		this.sendMail(email);
	}
	
	private void sendMultiPartMail() throws Exception {
		MultiPartEmail email = new MultiPartEmail();
		this.setGenericFields(email);		
		this.setBody(email);
		this.addAttachments(email);
		this.sendMail(email);
		
		// Reached only after send has returned without throwing; each attach value is deleted by
		// its original name, not by its compressed temp copy.
		if (cmdCtx.hasCmdLineOption("attach-del")) {
			List<String> attachments = this.cmdCtx.getCmdLineOptionValues("attach");
			for (String name : attachments) {
				File f = new File(name);
				boolean deleted = f.delete();
				if (deleted)
					this.println("File %s deleted.", f.getName());
				else 
					this.error(String.format("File %s NOT deleted.", f.getName()));
			}
		}		
	}
	
	private void sendSimpleMail() throws Exception {
		SimpleEmail email = new SimpleEmail();
		this.setGenericFields(email);		
		this.setBody(email);	
		this.sendMail(email);	
	}
	
	private void sendMail(Email email) throws Exception {		
		// send returns the generated message ID, which is logged only when the log option is
		// present.
		String messageId = email.send();
		if (this.cmdCtx.hasCmdLineOption("log"))
			logger.info("Mail sent. ID: " + messageId);
		
		this.println("Mail sent.");
	}
	
	/**
	 * Attaches each attach value as a URL or a local file. An entry that ends without a name, such
	 * as a missing file or a malformed URL, is skipped with a warning.
	 */
	private void addAttachments(MultiPartEmail multiPartMail) 
		throws EmailException {		
		List<String> attachments = this.cmdCtx.getCmdLineOptionValues("attach");
		
		if (attachments == null)
			return;
		
		for (String name : attachments) {
			EmailAttachment attachment = new EmailAttachment();
			
			if (Utils.isURL(name)) {
				try {
					URL url = new URL(name);
					attachment.setURL(url);
					File f = new File(url.getFile());
					attachment.setName(f.getName());
				} catch (MalformedURLException e) {
					logger.error(e.getMessage(), e);										
				}
				
			} else {			
				File f = new File(name);				
				if (f.exists()) {
					String fileName = f.getName();
					// Compresses the file into a temp file that is removed when the JVM exits; with
					// both options the zip is gzipped. If compression fails, the error is reported
					// and the file as it stands is attached instead.
					if (this.cmdCtx.hasCmdLineOption("attach-zip")) {
						try {
							File tempFile = File.createTempFile("sclec", null);
							tempFile.deleteOnExit();
							Utils.zipFile(f, tempFile);
							fileName += ".zip";
							name = tempFile.getAbsolutePath();
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
							this.error(e.getMessage());
						}
						
					}
					
					if (this.cmdCtx.hasCmdLineOption("attach-gzip")) {
						try {
							File tempFile = File.createTempFile("sclec", null);
							tempFile.deleteOnExit();
							// name points at the zip temp file when zipping succeeded, otherwise
							// at the original file.
							Utils.gzipFile(new File(name), tempFile);
							// For example, "data.csv" with both options becomes "data.csv.zip.gz".
							fileName += ".gz";
							name = tempFile.getAbsolutePath();
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
							this.error(e.getMessage());
						}
					}
										
					attachment.setName(fileName);
					attachment.setPath(name);
				} 
			}
			
			// The name stays unset when the local file does not exist or the URL could not be
			// parsed.
			if (attachment.getName() == null || attachment.getName().equals("")) {
				this.warn("Attachment " + name + " not added.");
			} else {
				attachment.setDisposition(EmailAttachment.ATTACHMENT);
				multiPartMail.attach(attachment);
			}
		}
	}
	
	/**
	 * Each row holds tab-separated fields in this order: to, cc, bcc, subject, body, bodyfile,
	 * attach. Within a field other than subject and body, commas separate multiple values.
	 * Non-empty fields overwrite the matching options before the row is sent. Empty fields keep
	 * the value from the command line or from a previous row.
	 */
	private void mailsFromCSV(File csvFile) throws Exception {
		// Reads the whole file with tab as separator and '"' as quote before sending anything; the
		// reader is closed even if reading fails.
		CSVReader csvReader = new CSVReader(new FileReader(csvFile), '\t', '"');
		List<String[]> csvLines;
		try {
			csvLines = csvReader.readAll();
		} finally {
			csvReader.close();
		}
		
		final int fieldsInCSV = 7;

		for (String[] fieldArray : csvLines) {			
			List<String> fields = Arrays.asList(fieldArray);
			logger.debug("CSV line fields: " +fields);
			    
			// Blank lines come back as a single empty field and are skipped.
			if (fields.isEmpty() || (fields.size() == 1 && fields.get(0).equals("")))
				continue;
			
			// Each non-blank row needs at least seven fields; a shorter row makes get throw, which
			// ends the whole CSV run.
			for (int i = 0; i < fieldsInCSV; i++) {
				String value = fields.get(i);
				if (!value.equals("")) {
					String[] valueArray = (i == 3 || i == 4) ? new String[] {value} : value.split(",");
					List<String> values = Utils.arrayToList(valueArray);
					String optionName = "";
					switch (i) {
						case 0:
							optionName = "to";
							break;
						case 1:
							optionName = "cc";
							break;
						case 2:
							optionName = "bcc";
							break;
						case 3:
							optionName = "subject";
							break;
						case 4:
							optionName = "body";
							break;
						case 5:
							optionName = "bodyfile";
							break;
						case 6:
							optionName = "attach";
							break;	
					}
					
					this.cmdCtx.modifyCmdLineOptionValue(optionName, 
							                                 values);
				}
			}
			
			// Removing csv makes the nested execute choose a normal mail type instead of reading
			// the CSV again; values set by this row stay for later rows.
			this.cmdCtx.removeCmdLineOption("csv");
			this.execute();
		}
		
		if (cmdCtx.hasCmdLineOption("deletecsv")) {
			// A row that failed has set the error code, so one failed row keeps the CSV file.
			if (RuntimeContext.RETURN_VALUE != RuntimeContext.RETURN_VALUE_SUCCESS)
				println("Possible error when sending mails. " + csvFile + " not deleted.");
			else {
				if (csvFile.delete())
					println(csvFile + " deleted.");
				else
					warn(csvFile + " not deleted.");	
			}
		}
	}
	
	private void setBody(Email email) throws Exception {
		this.setBody(email, false);
	}
	
	/**
	 * Joins the body option values, followed by the bodyfile lines, with newlines; for example,
	 * body "Hi" and a file holding "a" and "b" give "Hi\na\nb". A bodyfile that does not exist is
	 * ignored.
	 */
	private void setBody(Email email, boolean isHTML) throws Exception {
		
		List<String> body = this.cmdCtx.getCmdLineOptionValues("body");
		if (body == null)
			body = new Vector<String>();
		
		if (this.cmdCtx.hasCmdLineOption("bodyfile")) {
			String fileName = this.cmdCtx.getCmdLineOptionValue("bodyfile");
			File f = new File(fileName);
			if (f.exists()) {
				List<String> lines = FileUtils.readLines(f);
				for (String line : lines)
					body.add(line);
			}
		} 
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < body.size(); i++) {
			sb.append(body.get(i));
			if (i + 1 < body.size())
				sb.append("\n");
		}
		String msg = sb.toString();
		logger.debug("msg: " + msg);
		// An empty result sets no message text at all.
		if (msg.length() > 0) {
			if (isHTML) {
				if (email instanceof HtmlEmail) {
					((HtmlEmail)email).setHtmlMsg(msg);
					// alt-body is used only for HTML mail; if a non-HTML email is passed with
					// isHTML, the text goes in as a plain message.
					if (this.cmdCtx.hasCmdLineOption("alt-body")) {
						String plainMsg = this.cmdCtx.getCmdLineOptionValue("alt-body");
						((HtmlEmail)email).setTextMsg(plainMsg);
					}
				} else
					email.setMsg(msg);
			} else {
				email.setMsg(msg);
			}
		}
	}
	
	/**
	 * Copies the shared options onto the email: authentication, subject, host, port, addresses,
	 * debug flag, custom and fixed headers, priority, TLS/SSL and the current date as sent date.
	 */
	private void setGenericFields(Email email) {		
		this.setAuthentication(email);		
		String subject = this.getSubject();
		email.setSubject(subject);		
		email.setHostName(this.getSMTPServer());
		if (this.cmdCtx.hasCmdLineOption("serverport")) {
			// A non-numeric port throws NumberFormatException, which execute reports as a failure.
			int smtpPort = Integer.parseInt(this.cmdCtx.getCmdLineOptionValue("serverport"));
			email.setSmtpPort(smtpPort);
		}
		
		this.addAddresses(AddressType.FROM, this.cmdCtx.getCmdLineOptionValues("from"), email);
		this.addAddresses(AddressType.REPLYTO, this.cmdCtx.getCmdLineOptionValues("replyto"), email);
		this.addAddresses(AddressType.TO, this.cmdCtx.getCmdLineOptionValues("to"), email);
		this.addAddresses(AddressType.CC, this.cmdCtx.getCmdLineOptionValues("cc"), email);
		this.addAddresses(AddressType.BCC, this.cmdCtx.getCmdLineOptionValues("bcc"), email);
		
		email.setDebug(this.cmdCtx.hasCmdLineOption("debug"));
		
		this.addHeaders(email);
		
		Constants constants = RuntimeContext.CONTAINER.
                        getComponent(Constants.class);
		email.addHeader("X-Mailer", constants.XMAILER);
		
		this.setPriority(email);
		
		email.setTLS(this.cmdCtx.hasCmdLineOption("tls"));
		email.setSSL(this.cmdCtx.hasCmdLineOption("ssl"));
		
		// sslport is applied only when ssl is also given.
		if (email.isSSL() && this.cmdCtx.hasCmdLineOption("sslport")) {
			String sslPort = this.cmdCtx.getCmdLineOptionValue("sslport");
			email.setSslSmtpPort(sslPort);
		}
		
		Date sentDate = new Date();
		email.setSentDate(sentDate);		
		
	}
	
	private void setPriority(Email email) {
		String importance = this.cmdCtx.getCmdLineOptionValue("importance");
		if (importance == null)
			return;
		
		importance = importance.toUpperCase();
		// An unknown value makes valueOf throw IllegalArgumentException, which fails the command;
		// for example, "high" becomes HIGH and sets both headers to "2".
		EmailImportance emailImportance = EmailImportance.valueOf(importance);
		int importanceInt = 3;
		
		switch (emailImportance) {
			case HIGHEST:
				importanceInt = 1;
				break;
			case HIGH:
				importanceInt = 2;
				break;
			case NORMAL:
				importanceInt = 3;
				break;
			case LOW:
				importanceInt = 4;
				break;
			case LOWEST:
				importanceInt = 5;
				break;
			default:
				importanceInt = 3;
				break;
		}
		
		email.addHeader("X-Priority", String.valueOf(importanceInt));
		email.addHeader("Importance", String.valueOf(importanceInt));
	}
	
	private void addHeaders(Email email) {
		List<String> headers = 
			this.cmdCtx.getCmdLineOptionValues("header");
		
		if (headers == null)
			return;
		
		for (String header : headers) {
			// The text before the first colon is the name and the text up to the next colon is the
			// value; "X-Tag: a" gives value " a" with its space kept, and an entry without a colon
			// makes headerParts[1] throw.
			String[] headerParts = header.split(":");
			email.addHeader(headerParts[0], headerParts[1]);
		}		
	}
	
	/**
	 * A null list means the option was not given. An address rejected by the email is reported and
	 * skipped, and the remaining addresses are still added.
	 */
	private void addAddresses(AddressType type, List<String> addresses,
			                          Email email) {
		
		if (addresses == null)
			return;
		
		for (String addressText : addresses) {
			try {								
				Map<String, String> addr = this.parseEmail(addressText);
										
				switch (type) {
					case FROM:
						email.setFrom(addr.get("address"),	addr.get("name"));
						break;
					case REPLYTO:
						email.addReplyTo(addr.get("address"), addr.get("name"));
						break;
					case TO:
						email.addTo(addr.get("address"), addr.get("name"));
						break;
					case CC:
						email.addCc(addr.get("address"), addr.get("name"));
						break;
					case BCC:
						email.addBcc(addr.get("address"), addr.get("name"));
						break;
				}
			} catch (EmailException e) {
				logger.error(e.getMessage(), e);
				this.error(e.getMessage());
			}
		}
	}	
	
	private Map<String, String> parseEmail(String emailAndOrName) {		
		Map<String, String> email = new Hashtable<String, String>();
		
		if (emailAndOrName.indexOf("<") > -1) {
			int sInd = emailAndOrName.indexOf("<");
			String name = emailAndOrName.substring(0, sInd).trim();
			String address = emailAndOrName.substring(sInd).replace("<","").
													    replace(">","").trim();
			email.put("name", name);
			email.put("address", address);
		} else
			email.put("address", emailAndOrName);
				
		return email;
	}
	
	private void setAuthentication(Email email) {
		String user = this.cmdCtx.getCmdLineOptionValue("user");
		String password = this.cmdCtx.getCmdLineOptionValue("password");
		
		// Authentication is set only when a user is given; the password may still be null.
		if (user == null)
			return;
		
		email.setAuthentication(user, password);
	}
	
	private String getSMTPServer() {
		// Null when no server option is given.
		String server = this.cmdCtx.getCmdLineOptionValue("server");
		return server;
	}
	
	private String getSubject() {
		String subject = 
			this.cmdCtx.getCmdLineOptionValue("subject");
		
		// A missing subject becomes the empty string.
		if (subject == null)
			subject = "";
		
		logger.debug(String.format("Subject: %s", subject));
				
		return subject;
	}
}
