/*
 * A checked exception that carries only a message, thrown when configuration fails.
 */
package com.ralmevio.eobject.backend.core.exception;

/**
 * Exception during configuration.
 */
public final class ConfigurationException extends Exception {

	public ConfigurationException(final String message) {
		super(message);
	}

}
