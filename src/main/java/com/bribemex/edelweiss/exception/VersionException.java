/*
 * Checked exception extending EdelweissException; it is built from one message string.
 */
package com.bribemex.edelweiss.exception;

public class VersionException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public VersionException(String message) {
		super(message);
	}
}
