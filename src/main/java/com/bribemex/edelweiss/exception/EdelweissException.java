/*
 * Common checked base for the exceptions below; it only stores a message.
 */
package com.bribemex.edelweiss.exception;

public class EdelweissException extends Exception {

	private static final long serialVersionUID = 1L;

	public EdelweissException(String message) {
		super(message);
	}
}
