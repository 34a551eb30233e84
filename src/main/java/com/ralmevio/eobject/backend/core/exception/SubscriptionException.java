/*
 * A checked exception that carries only a message, thrown when a subscription fails.
 */
package com.ralmevio.eobject.backend.core.exception;

/**
 * Exception during subscription.
 */
public final class SubscriptionException extends Exception {

	public SubscriptionException(final String message) {
		super(message);
	}

}
