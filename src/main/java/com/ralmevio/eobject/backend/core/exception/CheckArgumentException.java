/*
 * A checked exception that carries only a message, for a failed argument check.
 */
package com.ralmevio.eobject.backend.core.exception;

public final class CheckArgumentException extends Exception {

	public CheckArgumentException(final String message) {
		super(message);
	}

}
