package com.ralmevio.eobject.corebluetooth.tools.model;

/**
 * State of the Bluetooth module, in the order of the values of CBManagerState.
 */
public enum CBBLEStatus {
    UNKNOWN, RESETTING, UNSUPPORTED, UNAUTHORIZED, POWERED_OFF, POWERED_ON;

    public static CBBLEStatus fromState(int state) {
        return values()[state];
    }
}
