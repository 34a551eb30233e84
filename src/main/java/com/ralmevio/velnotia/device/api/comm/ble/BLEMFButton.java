/*
 * Describes a multifunction button seen during a scan by its name, address and advertised info.
 * connect opens the MFButtonAPI used for all further exchanges with it.
 */
package com.ralmevio.velnotia.device.api.comm.ble;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.ble.AdvertisingInfo;
import com.ralmevio.velnotia.device.api.pipette.mfbutton.MFButtonAPI;

/**
 * A multifunction button found by a scan.
 */
public interface BLEMFButton {

    String getName();

    String getAddress();

    AdvertisingInfo getAdvertisingInfo();

    MFButtonAPI connect() throws DeviceAPIException;
}
