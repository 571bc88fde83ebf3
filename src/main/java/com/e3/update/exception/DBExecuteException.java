/*
 * Checked exception carrying a message, a cause or both, with no state of its own beyond
 * Exception.
 */
package com.e3.update.exception;

public class DBExecuteException extends Exception {
	private static final long serialVersionUID = 1L;

	public DBExecuteException(Throwable ex) {
		super(ex);
	}

	public DBExecuteException(String message) {
		super(message);
	}

	public DBExecuteException(String message, Throwable ex) {
		super(message, ex);
	}

}
