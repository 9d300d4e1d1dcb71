/*
 * Checked exception derived from EdelweissException; only a message is passed to it.
 */
package com.bribemex.edelweiss.exception;

public class LicenseException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
