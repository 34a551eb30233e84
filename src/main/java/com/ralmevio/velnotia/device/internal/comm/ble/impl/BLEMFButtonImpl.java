/*
 * A scanned device that can open an MFButtonAPI session. Each connect call opens a fresh BLE
 * connection, and the returned API object owns it from then on, closing it itself if setup fails.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl;

import com.ralmevio.velnotia.device.api.comm.ble.BLEMFButton;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.ble.AdvertisingInfo;
import com.ralmevio.velnotia.device.api.pipette.mfbutton.MFButtonAPI;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDev;
import com.ralmevio.velnotia.device.internal.model.APIImplType;

public class BLEMFButtonImpl extends AbstractBLEPipette implements BLEMFButton {

    private APIImplType apiImplType;
    private BLEDev bleDev;

    public BLEMFButtonImpl(APIImplType apiImplType, BLEDev bleDev, AdvertisingInfo advertisingInfo) {
        super(bleDev, advertisingInfo);
        this.apiImplType = apiImplType;
        this.bleDev = bleDev;
    }

    /**
     * Passes on the apiImplType given at scan time; the advertising info was handed to the base
     * class.
     */
    @Override
    public MFButtonAPI connect() throws DeviceAPIException {
        return new BLEMFButtonAPIImpl(apiImplType, bleDev.connect());
    }
}
