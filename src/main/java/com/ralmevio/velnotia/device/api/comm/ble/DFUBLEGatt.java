package com.ralmevio.velnotia.device.api.comm.ble;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

import java.io.File;

/**
 * Connection to a pipette bootloader, which takes a HEX firmware image.
 */
public interface DFUBLEGatt {

    void downloadFirmware(File file) throws DeviceAPIException;

    void close();
}
