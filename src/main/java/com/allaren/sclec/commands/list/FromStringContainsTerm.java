/*
 * A mail search term that matches a message when any of its sender addresses, taken as text,
 * contains the pattern regardless of case.
 */
package com.allaren.sclec.commands.list;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.StringTerm;

import org.apache.log4j.Logger;

public class FromStringContainsTerm extends StringTerm {
	private static Logger logger = Logger.getLogger(FromStringContainsTerm.class);
	private static final long serialVersionUID = 1404614273341865909L;

	public FromStringContainsTerm(String pattern) {
		super(pattern);
		this.ignoreCase = true;
	}

	/**
	 * Returns false when the From addresses cannot be read or are absent; otherwise the first
	 * address whose lowercased text contains the lowercased pattern gives true.
	 */
	public boolean match(Message msg) {
		Address[] fromAddress = null;
		try {
			fromAddress = msg.getFrom();
		} catch (MessagingException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		
		if (fromAddress == null)
			return false;
		
		for (Address address : fromAddress) {
			String addr = address.toString().toLowerCase();
			logger.debug("Comparing '" + pattern + "' to '" + addr + "'");
			if (addr.contains(pattern.toLowerCase()))
				return true;
		}		
		
		return false;
	}
}
