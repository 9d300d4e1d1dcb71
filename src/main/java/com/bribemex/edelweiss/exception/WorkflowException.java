/*
 * Checked EdelweissException subtype whose constructor accepts nothing but a message.
 */
package com.bribemex.edelweiss.exception;

public class WorkflowException extends EdelweissException {

	private static final long serialVersionUID = 1L;

	public WorkflowException(String message) {
		super(message);
	}
}
