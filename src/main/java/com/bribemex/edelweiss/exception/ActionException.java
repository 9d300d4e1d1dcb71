/*
 * Checked EdelweissException subtype whose only state is the message passed in.
 */
package com.bribemex.edelweiss.exception;

public class ActionException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public ActionException(String message) {
		super(message);
	}
}
