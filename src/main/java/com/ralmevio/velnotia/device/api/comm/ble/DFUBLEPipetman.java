package com.ralmevio.velnotia.device.api.comm.ble;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

/**
 * A pipette found by a scan while its bootloader waits for a firmware (DFU service).
 */
public interface DFUBLEPipetman {

    String getName();

    String getAddress();

    DFUBLEGatt connect() throws DeviceAPIException;
}
