/*
 * Checked exception with only a message, signalling that an upgrade step failed.
 */
package com.e3.update.exception;

public class UpgradeException extends Exception {
	private static final long serialVersionUID = 1L;

	public UpgradeException(String message) {
		super(message);
	}

}
