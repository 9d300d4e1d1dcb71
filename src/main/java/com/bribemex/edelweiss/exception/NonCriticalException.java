/*
 * Checked subclass of EdelweissException; like its siblings it wraps a message only.
 */
package com.bribemex.edelweiss.exception;

public class NonCriticalException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public NonCriticalException(String message) {
		super(message);
	}
}
