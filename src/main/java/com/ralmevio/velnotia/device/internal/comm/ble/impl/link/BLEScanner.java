package com.ralmevio.velnotia.device.internal.comm.ble.impl.link;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

/**
 * Scans through one Bluetooth link.
 */
public interface BLEScanner {

    /**
     * Scans for <tt>timeout</tt> milliseconds, reporting each advertisement to the listener, and returns when done.
     */
    void scan(int timeout, BLEDevListener listener) throws DeviceAPIException;

    void close();
}
