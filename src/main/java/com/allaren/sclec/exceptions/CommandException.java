/*
 * Checked exception that carries only a message, with no cause or extra data.
 */
package com.allaren.sclec.exceptions;

public class CommandException extends Exception {

	private static final long serialVersionUID = 262968314124108319L;

	public CommandException(String msg) {
		super(msg);
	}

}
