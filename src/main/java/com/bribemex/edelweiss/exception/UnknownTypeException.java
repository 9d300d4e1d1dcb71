/*
 * Checked subclass of EdelweissException that carries only a message text.
 */
package com.bribemex.edelweiss.exception;

public class UnknownTypeException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public UnknownTypeException(String message) {
		super(message);
	}
}
