package com.ralmevio.eobject.corebluetooth.tools.exception;

/**
 * Checked exception raised when CoreBluetooth does not answer or reports an error.
 */
public class CoreBluetoothException extends Exception {

    private static final long serialVersionUID = 1L;

    public CoreBluetoothException(String msg) {
        super(msg);
    }
}
