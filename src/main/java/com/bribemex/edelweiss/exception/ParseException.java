/*
 * Checked exception under EdelweissException, constructed from a message string alone.
 */
package com.bribemex.edelweiss.exception;

public class ParseException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
