/*
 * Checked exception under EdelweissException; the constructor takes only a message text.
 */
package com.bribemex.edelweiss.exception;

public class DataTypeException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public DataTypeException(String message) {
		super(message);
	}
}
