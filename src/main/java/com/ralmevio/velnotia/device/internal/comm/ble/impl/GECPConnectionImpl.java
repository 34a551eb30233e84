/*
 * Carries GECP data over a BLE connection: outgoing bytes are written to the rx characteristic,
 * and notifications from the tx characteristic are passed to a GECPDataListener. The constructor
 * registers itself as the BLEConn's notification listener, checks that the service and both
 * characteristics exist, and enables tx notifications. A failed check throws without closing
 * bleConn. Any notification arriving before setGECPDataListener is called is dropped.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEConn;
import com.ralmevio.velnotia.device.internal.gecp.GECPConnection;
import com.ralmevio.velnotia.device.internal.gecp.GECPDataListener;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GECPConnectionImpl implements GECPConnection, BLENotificationListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(GECPConnectionImpl.class);
	private byte[] serviceUUID, rxUUID, txUUID;
	private BLEConn bleConn;
	private GECPDataListener dataListener;

	public GECPConnectionImpl(BLEConn bleConn, byte[] serviceUUID, byte[] rxUUID, byte[] txUUID) throws DeviceAPIException {
		this.bleConn = bleConn;
		this.serviceUUID = serviceUUID;
		this.rxUUID = rxUUID;
		this.txUUID = txUUID;
		bleConn.setBLENotificationListener(this);

		LOGGER.info("checking if service {} exists on remote gatt...", ByteHelper.toHexString(serviceUUID));
		if (!bleConn.hasService(serviceUUID)) {
			throw new DeviceAPIException(String.format("service %s not found on remote gatt", ByteHelper.toHexString(serviceUUID)));
		}

		LOGGER.info("checking if rx/tx characteristics exist on remote gatt...");
		boolean hasRx = bleConn.hasCharacteristic(rxUUID, serviceUUID);
		boolean hasTx = bleConn.hasCharacteristic(txUUID, serviceUUID);
		if (!hasRx || !hasTx) {
			throw new DeviceAPIException(String.format("rx/tx characteristics not found on remote gatt : %s / %s",
					ByteHelper.toHexString(rxUUID), ByteHelper.toHexString(txUUID)));
		}

		LOGGER.info("enabling notifications on tx characteristic...");
		bleConn.enableNotification(txUUID, serviceUUID);
	}

	@Override
	public void setGECPDataListener(GECPDataListener dataListener) {
		this.dataListener = dataListener;
	}

	@Override
	public void onNotification(byte[] uuid, byte[] data) {
		try {
			// Arrays.equals compares UUID contents, so notifications from any other characteristic
			// are ignored.
			if (Arrays.equals(txUUID, uuid) && dataListener != null) {
				dataListener.onReceivedData(data);
			}
		} catch (Throwable e) {
			// Listener exceptions are logged and are not rethrown to BLEConn.
			LOGGER.warn("following exception was thrown", e);
		}
	}

	@Override
	public void writeData(byte[] data) throws DeviceAPIException {
		try {
			// Sent as ordered 20-byte writes. If one write fails, the remaining chunks are
			// skipped, though earlier chunks have already gone out, and the caller gets the error.
			for (byte[] d : ByteHelper.split(data, 20)) {
				bleConn.write(d, rxUUID, serviceUUID);
			}
		} catch (Exception e) {
			LOGGER.error("following exception was thrown", e);
			// The wrapped exception keeps only the message; the full trace goes to the log line
			// above.
			throw new DeviceAPIException(String.format("writing data over BLE failed : %s", e.getMessage()));
		}
	}
}
