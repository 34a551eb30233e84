/*
 * Presents a BLED112 dongle on one serial port as a BLEConnector. It keeps the SerialDeviceInfo
 * given at construction and reads the port from it on every call. open builds SerialParams from
 * that port, wraps them in a BLED112BLEScanner, and wraps the scanner in a BLEChannelImpl tagged
 * APIImplType.BLE_BG.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.bg;

import com.ralmevio.eobject.ble.model.SerialParams;
import com.ralmevio.velnotia.device.api.comm.ble.BLEChannel;
import com.ralmevio.velnotia.device.api.comm.ble.BLEConnector;
import com.ralmevio.velnotia.device.api.comm.ble.BLEConnectorType;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.BLEChannelImpl;
import com.ralmevio.velnotia.device.internal.model.APIImplType;
import com.ralmevio.velnotia.device.internal.tools.serial.SerialDeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title : BLED112Connector </p>
 * <p>Description : BLE connector of a BLED112 dongle on a serial port </p>
 */

public class BLED112Connector implements BLEConnector {

    // --------------------------------------------------------------------- //
    // --- Attributes --------------------------------------------------- //
    // --------------------------------------------------------------------- //

    private static final Logger LOGGER = LoggerFactory.getLogger(BLED112Connector.class);

    /**
     * serial device of the dongle
     */
    private SerialDeviceInfo serialDeviceInfo;

    // --------------------------------------------------------------------- //
    // --- Constructor -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * <p>BLED112Connector Constructor</p>
     *
     * @param serialDeviceInfo
     */
    public BLED112Connector(SerialDeviceInfo serialDeviceInfo) {
        super();
        // The reference is stored unchecked, so a null info fails only later, with
        // NullPointerException, when getPort or open reads the port.
        this.serialDeviceInfo = serialDeviceInfo;
    }

    // --------------------------------------------------------------------- //
    // --- Methods -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * @see com.ralmevio.velnotia.device.api.comm.ble.BLEConnector#getType()
     */
    @Override
    public BLEConnectorType getType() {
        // The same constant for every instance, whatever the port.
        return BLEConnectorType.BLED112;
    }

    /**
     * @see com.ralmevio.velnotia.device.api.comm.ble.BLEConnector#open()
     */
    @Override
    public BLEChannel open() throws DeviceAPIException {
        // Logged before anything is built, so a failure in the scanner or channel constructor
        // appears after this line in the log.
        LOGGER.info("opening BLE channel from BLED112 on {}", this.serialDeviceInfo.getPort());
        // Each call builds a new scanner and a new channel, so two opens on one connector yield
        // two separate channel objects for the same port.
        return new BLEChannelImpl(APIImplType.BLE_BG, new BLED112BLEScanner(new SerialParams(this.serialDeviceInfo.getPort())));
    }

    /**
     * @see com.ralmevio.velnotia.device.api.comm.ble.BLEConnector#getPort()
     */
    @Override
    public String getPort() {
        return this.serialDeviceInfo.getPort();
    }

}
