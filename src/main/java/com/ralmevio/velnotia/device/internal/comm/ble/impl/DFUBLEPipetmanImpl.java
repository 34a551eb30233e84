package com.ralmevio.velnotia.device.internal.comm.ble.impl;

import com.ralmevio.velnotia.device.api.comm.ble.DFUBLEGatt;
import com.ralmevio.velnotia.device.api.comm.ble.DFUBLEPipetman;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDev;

/**
 * Scan result of a pipette whose bootloader waits for a firmware. It advertises no manufacturer data.
 */
public class DFUBLEPipetmanImpl extends AbstractBLEPipette implements DFUBLEPipetman {

    private BLEDev bleDev;

    public DFUBLEPipetmanImpl(BLEDev bleDev) {
        super(bleDev, null);
        this.bleDev = bleDev;
    }

    /**
     * Every call opens a new BLE connection, which the returned object closes.
     */
    @Override
    public DFUBLEGatt connect() throws DeviceAPIException {
        return new DFUBLEGattImpl(bleDev.connect());
    }
}
