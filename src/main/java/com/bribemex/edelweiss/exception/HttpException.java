/*
 * Checked EdelweissException subtype; a caller supplies its message and nothing more.
 */
package com.bribemex.edelweiss.exception;

public class HttpException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}
}
