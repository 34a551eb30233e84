package com.ralmevio.velnotia.device.api.comm.usb;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.pipette.pipetman.USBPipetmanAPI;

/**
 * A Pipetman plugged on a USB serial port.
 */
public interface USBConnector {

    String getPort();

    /**
     * Opens the serial port of the pipette.
     */
    USBPipetmanAPI open() throws DeviceAPIException;
}
