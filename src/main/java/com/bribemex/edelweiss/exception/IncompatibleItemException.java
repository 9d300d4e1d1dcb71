/*
 * Checked subclass of EdelweissException carrying a single message, so callers can catch it apart.
 */
package com.bribemex.edelweiss.exception;

public class IncompatibleItemException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public IncompatibleItemException(String message) {
		super(message);
	}
}
