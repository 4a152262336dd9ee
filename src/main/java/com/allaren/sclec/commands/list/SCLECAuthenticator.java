package com.allaren.sclec.commands.list;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Hands the user name and password given to the list command to JavaMail when the store connects.
 */
public class SCLECAuthenticator extends Authenticator {
	private String userName;
	private String password;

	public SCLECAuthenticator(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(this.userName, this.password);
	}
}
