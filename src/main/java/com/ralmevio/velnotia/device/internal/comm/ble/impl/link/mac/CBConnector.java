/*
 * Provides the BLE connector backed by native CoreBluetooth. The constructor gets the
 * CoreBluetoothManager instance. open() wraps a new CBBLEScanner, built from that manager's
 * central manager wrapper, in a BLEChannelImpl of type BLE_MAC. getType and getPort return fixed
 * values.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.mac;

import com.ralmevio.eobject.corebluetooth.tools.CoreBluetoothManager;
import com.ralmevio.velnotia.device.api.comm.ble.BLEChannel;
import com.ralmevio.velnotia.device.api.comm.ble.BLEConnector;
import com.ralmevio.velnotia.device.api.comm.ble.BLEConnectorType;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.BLEChannelImpl;
import com.ralmevio.velnotia.device.internal.model.APIImplType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title : CBConnector </p>
 * <p>Description : CBConnector </p>
 */

public class CBConnector implements BLEConnector {
    
    // --------------------------------------------------------------------- //
    // --- Attributes --------------------------------------------------- //
    // --------------------------------------------------------------------- //

    private static final Logger LOGGER = LoggerFactory.getLogger(CBConnector.class);

    
    /**
     * coreBluetoothManager
     */
    private CoreBluetoothManager coreBluetoothManager;
    
    // --------------------------------------------------------------------- //
    // --- Constructor -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * <p>CBConnector Constructor</p>
     *
     * @throws DeviceAPIException
     */
    public CBConnector() throws DeviceAPIException {
        super();
        
        try {
            // 1. get instance of coreBluetoothManager
            LOGGER.info("initializing CBConnector...");
            this.coreBluetoothManager = CoreBluetoothManager.getInstance();
            
        } catch (Throwable t) {
            // The original Throwable is not attached as a cause, so only its message reaches the
            // caller.
            throw new DeviceAPIException(String.format("initializing CBConnector failed : %s", t.getMessage()));     
        }

    }

    // --------------------------------------------------------------------- //
    // --- Methods -------------------------------------------------- //
    // --------------------------------------------------------------------- //
    
    /**
     * @see com.ralmevio.velnotia.device.api.comm.ble.BLEConnector#getType()
     */
    @Override
    public BLEConnectorType getType() {
        return BLEConnectorType.NATIVE_MAC;
    }

    /**
     * @see com.ralmevio.velnotia.device.api.comm.ble.BLEConnector#open()
     */
    @Override
    public BLEChannel open() throws DeviceAPIException {
        LOGGER.info("opening BLE channel from CoreBluetooth");
        // Each call builds a new scanner, so each open repeats the powered-on wait (up to about
        // five seconds). It throws DeviceAPIException from the scanner's constructor when
        // Bluetooth is not powered on.
        return new BLEChannelImpl(APIImplType.BLE_MAC, new CBBLEScanner(this.coreBluetoothManager.getCbCentralManagerWrapper()));
    }
    
    
    /**
     * @see com.ralmevio.velnotia.device.api.comm.ble.BLEConnector#getPort()
     */
    public String getPort() {
        // Returns the same fixed text on every call. No port is looked up.
        return "NATIVE_MAC";
    }

}
