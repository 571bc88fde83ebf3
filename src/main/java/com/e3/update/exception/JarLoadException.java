/*
 * Checked exception for jar loading failures; the second constructor keeps the underlying cause so
 * its stack trace survives.
 */
package com.e3.update.exception;

public class JarLoadException extends Exception {
	private static final long serialVersionUID = 1L;

	public JarLoadException(String message) {
		super(message);
	}

	public JarLoadException(String message, Throwable ex) {
		super(message, ex);
	}

}
