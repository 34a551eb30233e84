/*
 * Adapts a BGAPI LEDevice, together with its BGAPIManager, to the BLEDev interface. Address and
 * name are forwarded to the device. connect asks the manager to connect and wraps the result in a
 * BLED112BLEConn, logging before and after.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.bg;

import com.ralmevio.eobject.ble.bgapi.BGAPIManager;
import com.ralmevio.eobject.ble.remote.LEDevice;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEConn;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDev;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BLED112BLEDev implements BLEDev {

	private static final Logger LOGGER = LoggerFactory.getLogger(BLED112BLEDev.class);

	private BGAPIManager manager;
	private LEDevice device;

	public BLED112BLEDev(BGAPIManager manager, LEDevice device) {
		this.manager = manager;
		this.device = device;
	}

	@Override
	public byte[] getBLEAddress() {
		return device.getAddress();
	}

	@Override
	public String getName() {
		return device.getName();
	}

	@Override
	public BLEConn connect() throws DeviceAPIException {
		try {
			LOGGER.info("connecting to device {} ...", device);
			BLEConn bleConn = new BLED112BLEConn(manager.connect(device));
			LOGGER.info("connected to device {}", device);
			return bleConn;
		} catch (Throwable e) {
			throw new DeviceAPIException(String.format("opening BLEConn failed : %s", e.getMessage()));
		}
	}

}
