package com.ralmevio.velnotia.device.internal.comm.usb.impl;

import com.ralmevio.velnotia.device.api.comm.usb.USBConnector;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.pipette.pipetman.USBPipetmanAPI;
import com.ralmevio.velnotia.device.internal.tools.helper.SerialPortHelper;
import com.ralmevio.velnotia.device.internal.tools.serial.SerialDeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Title : USBConnectorImpl </p> <p> Description : a USB Pipetman found on a serial port </p>
 */
public class USBConnectorImpl implements USBConnector {

    private static final Logger LOGGER = LoggerFactory.getLogger(USBConnectorImpl.class);

    private SerialDeviceInfo info;

    public USBConnectorImpl(SerialDeviceInfo info) {
        this.info = info;
    }

    @Override
    public String getPort() {
        return info.getPort();
    }

    /**
     * Opens the port of the pipette (SerialPortHelper sets its speed) and returns the API over it.
     */
    @Override
    public USBPipetmanAPI open() throws DeviceAPIException {
        LOGGER.info("opening USB Pipetman on {} ...", info);
        try {
            return new USBPipetmanAPIImpl(SerialPortHelper.openPort(info.getPort()));
        } catch (Throwable t) {
            throw new DeviceAPIException(String.format("opening port %s failed : %s", info.getPort(), t.getMessage()));
        }
    }
}
