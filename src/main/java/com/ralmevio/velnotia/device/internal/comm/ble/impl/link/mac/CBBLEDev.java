/*
 * Wraps a discovered CoreBluetooth peripheral, together with its central manager, as a BLEDev.
 * connect asks the manager to connect, runs discovery on the peripheral and then builds a
 * CBBLEConn over the same manager and peripheral. That connection's lookups iterate the
 * peripheral's service lists. Any failure in these steps is rethrown as DeviceAPIException
 * carrying the cause's message.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.mac;

import com.ralmevio.eobject.corebluetooth.tools.exception.CoreBluetoothException;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBCentralManagerWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBPeripheralWrapper;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEConn;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDev;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CBBLEDev implements BLEDev {

	private static final Logger LOGGER = LoggerFactory.getLogger(CBBLEDev.class);

	private CBCentralManagerWrapper manager;
	private CBPeripheralWrapper peripheral;

	public CBBLEDev(CBCentralManagerWrapper manager, CBPeripheralWrapper peripheral) {
		this.manager = manager;
		this.peripheral = peripheral;
	}

	@Override
	public byte[] getBLEAddress() {
		try {
			// The peripheral identifier serves as the BLE address; if it cannot be read, the
			// failure is logged and null is returned.
			return peripheral.getIdentifier();
		} catch (CoreBluetoothException e) {
			LOGGER.warn("following exception was thrown", e);
			return null;
		}
	}

	@Override
	public String getName() {
		return peripheral.getName();
	}

	@Override
	public BLEConn connect() throws DeviceAPIException {
		try {
			LOGGER.info("connecting to peripheral {} ...", ByteHelper.toHexString(peripheral.getIdentifier()));
			manager.connectPeripheral(peripheral);
			LOGGER.info("connected to peripheral {}", ByteHelper.toHexString(peripheral.getIdentifier()));
			LOGGER.info("discovering services of peripheral {} ...", ByteHelper.toHexString(peripheral.getIdentifier()));
			// Discovery runs before the connection object is built, so the CBBLEConn lookups
			// iterate the peripheral's lists after this step.
			peripheral.discover();
			return new CBBLEConn(manager, peripheral);
		} catch (Throwable e) {
			// Only the cause's message is kept in the new exception.
			throw new DeviceAPIException(String.format("opening BLEConn failed : %s", e.getMessage()));
		}
	}

}
