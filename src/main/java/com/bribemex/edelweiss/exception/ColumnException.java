/*
 * Checked subclass of EdelweissException, built from a message string and nothing else.
 */
package com.bribemex.edelweiss.exception;

public class ColumnException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public ColumnException(String message) {
		super(message);
	}
}
