/*
 * Checked EdelweissException subtype; its single constructor passes the message straight up.
 */
package com.bribemex.edelweiss.exception;

public class UnitException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public UnitException(String message) {
		super(message);
	}
}
