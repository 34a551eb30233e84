package com.ralmevio.velnotia.device.internal.comm.ble.impl.link;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

/**
 * A device seen by a {@link BLEScanner}, on one of the Bluetooth links (BLED112 dongle or macOS).
 */
public interface BLEDev {

    /**
     * @return the address of the device (its identifier on macOS)
     */
    byte[] getBLEAddress();

    String getName();

    /**
     * Connects and discovers the services, characteristics and descriptors of the device.
     */
    BLEConn connect() throws DeviceAPIException;
}
