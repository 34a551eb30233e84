package com.ralmevio.velnotia.device.api.exception;

/**
 * <p>
 * The exception thrown by the API.
 * </p>
 */
public class DeviceAPIException extends Exception {

    /**
     * Constructor to be called when an error occurs while using the API.
     * 
     * @param message a message describing the exception as a {@link String}
     */
    public DeviceAPIException(String message) {
        // This is a checked exception, so callers of the scanning methods must catch or declare
        // it.
        super(message);
    }
}
