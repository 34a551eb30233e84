package com.ralmevio.velnotia.device.api.comm.ble;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

/**
 * Scans for pipettes through one adapter.
 */
public interface BLEChannel {

    /**
     * Scans for <tt>delay</tt> milliseconds and reports each pipette found to the listener.
     */
    void scan(int delay, BLEDeviceListener listener) throws DeviceAPIException;

    void close();
}
