package com.ralmevio.velnotia.device.api.comm.ble;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

/**
 * A Bluetooth adapter (BLED112 dongle or the native Mac one) that opens scanning channels.
 */
public interface BLEConnector {

    BLEConnectorType getType();

    /**
     * @return the serial port of the adapter, or a fixed label when it has none
     */
    String getPort();

    BLEChannel open() throws DeviceAPIException;
}
