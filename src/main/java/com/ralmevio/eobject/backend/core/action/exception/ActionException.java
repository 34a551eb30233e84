package com.ralmevio.eobject.backend.core.action.exception;

/**
 * Checked exception raised when an update action can not be checked, run or built.
 */
public class ActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActionException(final String message) {
		super(message);
	}

	public ActionException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ActionException(final Throwable cause) {
		super(cause);
	}

}
