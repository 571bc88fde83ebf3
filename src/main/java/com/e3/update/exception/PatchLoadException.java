/*
 * Checked exception that PatchDes throws, wrapping the cause, when a listed patch class cannot be
 * loaded or instantiated.
 */
package com.e3.update.exception;

public class PatchLoadException extends Exception {
	private static final long serialVersionUID = 1L;

	public PatchLoadException(Throwable ex) {
		super(ex);
	}

	public PatchLoadException(String message) {
		super(message);
	}

	public PatchLoadException(String message, Throwable ex) {
		super(message, ex);
	}

}
