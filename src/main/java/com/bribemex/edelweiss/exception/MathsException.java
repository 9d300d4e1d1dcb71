/*
 * Checked EdelweissException subtype holding just the message given to its constructor.
 */
package com.bribemex.edelweiss.exception;

public class MathsException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public MathsException(String message) {
		super(message);
	}
}
