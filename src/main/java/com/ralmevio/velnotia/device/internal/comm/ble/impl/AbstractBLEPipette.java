package com.ralmevio.velnotia.device.internal.comm.ble.impl;

import com.ralmevio.velnotia.device.api.model.ble.AdvertisingInfo;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDev;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

/**
 * Scan result: the device found and what it advertised.
 */
public abstract class AbstractBLEPipette {

    private BLEDev bleDev;
    private AdvertisingInfo advertisingInfo;

    protected AbstractBLEPipette(BLEDev bleDev, AdvertisingInfo advertisingInfo) {
        this.bleDev = bleDev;
        this.advertisingInfo = advertisingInfo;
    }

    public String getName() {
        return bleDev.getName();
    }

    /**
     * The BLE address in hex, as BLEChannelImpl keys its scan results.
     */
    public String getAddress() {
        return ByteHelper.toHexString(bleDev.getBLEAddress());
    }

    public AdvertisingInfo getAdvertisingInfo() {
        return advertisingInfo;
    }
}
