/*
 * Checked exception carrying only a message, raised when copying a file fails.
 */
package com.e3.update.exception;

public class FileCopyException extends Exception {
	private static final long serialVersionUID = 1L;

	public FileCopyException(String message) {
		super(message);
	}

}
