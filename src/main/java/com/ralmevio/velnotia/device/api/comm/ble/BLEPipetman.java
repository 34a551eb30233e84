/*
 * Describes a Pipetman seen during a scan by its name, address and advertised info. connect opens
 * the BLEPipetmanAPI used to talk to it.
 */
package com.ralmevio.velnotia.device.api.comm.ble;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.ble.AdvertisingInfo;
import com.ralmevio.velnotia.device.api.pipette.pipetman.BLEPipetmanAPI;

/**
 * A Pipetman found by a scan.
 */
public interface BLEPipetman {

    String getName();

    String getAddress();

    AdvertisingInfo getAdvertisingInfo();

    BLEPipetmanAPI connect() throws DeviceAPIException;
}
