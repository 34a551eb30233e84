package com.ralmevio.velnotia.device.api.comm.ble;

/**
 * Kind of Bluetooth adapter behind a {@link BLEConnector}.
 */
public enum BLEConnectorType {

    BLED112, NATIVE_MAC
}
