package com.ralmevio.eobject.ble.exception;

/**
 * Failure of a BLE operation (serial link, BGAPI command or GATT procedure).
 */
public class BLEException extends Exception {

    private static final long serialVersionUID = 1L;

    public BLEException(String message) {
        super(message);
    }

}
