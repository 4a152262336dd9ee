/*
 * Loads a MIME message by parsing the file at the given path, using a session with empty
 * properties, and closes the stream even when parsing fails.
 */
package com.allaren.sclec.commands.list;

import java.io.FileInputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

public class EMailMessage extends MimeMessage {

	public EMailMessage(String mailFile) throws Exception {
		super(Session.getInstance(new Properties()));
		
		FileInputStream fis = new FileInputStream(mailFile);
		try {
			parse(fis);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}
}
