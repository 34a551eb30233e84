/*
 * Adapts a BGAPI remote GATT connection to the BLEConn interface. The constructor registers this
 * object as the remote GATT's listener and fetches the services wrapper once. Every later lookup
 * goes through that cached wrapper, both finding characteristics by service and characteristic
 * UUID and mapping notification handles back to characteristics. Reads, writes and enabling
 * notifications first resolve the characteristic and then call the remote GATT, turning failures
 * into DeviceAPIException. Notifications arrive through onRemoteCharacteristicChanged and are
 * forwarded, with the characteristic UUID, to whichever notification listener is set at that
 * moment.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.bg;

import com.ralmevio.eobject.ble.bgapi.listeners.RemoteGATTListener;
import com.ralmevio.eobject.ble.enums.DescriptorType;
import com.ralmevio.eobject.ble.exception.BLEException;
import com.ralmevio.eobject.ble.gatt.LECharacteristic;
import com.ralmevio.eobject.ble.gatt.LEDescriptor;
import com.ralmevio.eobject.ble.gatt.LEServicesWrapper;
import com.ralmevio.eobject.ble.remote.LERemoteGATT;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.BLENotificationListener;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEConn;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BLED112BLEConn implements BLEConn, RemoteGATTListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(BLED112BLEConn.class);

	private LERemoteGATT remoteGATT;
	/**
	 * Fetched only in the constructor and never refreshed, so every lookup in this class uses the
	 * services known at that point.
	 */
	private LEServicesWrapper servicesWrapper;
	/**
	 * Null until setBLENotificationListener is called; notifications that arrive before then are
	 * dropped.
	 */
	private BLENotificationListener bleNotificationListener;

	public BLED112BLEConn(final LERemoteGATT remoteGATT) throws DeviceAPIException {
		this.remoteGATT = remoteGATT;
		this.remoteGATT.setRemoteGATTListener(this);
		try {
			servicesWrapper = remoteGATT.getServicesWrapper();
		} catch (BLEException e) {
			// The BLEException message is carried into the new exception's text.
			throw new DeviceAPIException(String.format("initializing BLEConn failed : %s", e.getMessage()));
		}
	}

	@Override
	public void close() {
		LOGGER.info("disconnecting from {}", remoteGATT.getDevice());
		remoteGATT.disconnect();
	}

	@Override
	public boolean hasService(byte[] uuid) {
		// A null from the wrapper means the service UUID is unknown.
		return servicesWrapper.getService(uuid) != null;
	}

	@Override
	public boolean hasCharacteristic(byte[] uuid, byte[] serviceUuid) {
		// The wrapper takes the service UUID first, which is the reverse of this method's
		// parameter order.
		return servicesWrapper.getCharacteristic(serviceUuid, uuid) != null;
	}

	@Override
	public void enableNotification(byte[] characteristicUuid, byte[] serviceUuid) throws DeviceAPIException {
		try {
			LECharacteristic characteristic = servicesWrapper.getCharacteristic(serviceUuid, characteristicUuid);
			if (characteristic == null) {
				throw new DeviceAPIException("characteristic not found");
			}
			// The CCCD is found by its descriptor UUID; a characteristic without one is rejected
			// before anything is written.
			LEDescriptor descriptor = characteristic.getDescriptor(DescriptorType.CLIENT_CHARACTERISTIC_CONFIGURATION
					.getUuid());
			if (descriptor == null) {
				throw new DeviceAPIException("no CCCD found");
			}
			// writing 0x0100 to the CCCD turns notifications on
			remoteGATT.write(descriptor, ByteHelper.fromString("0x0100"));
		} catch (Throwable e) {
			// Because Throwable is caught, the method's own DeviceAPIExceptions are wrapped too; a
			// missing characteristic surfaces as "enabling notification on characteristic <hex>
			// failed : characteristic not found".
			throw new DeviceAPIException(String.format("enabling notification on characteristic %s failed : %s",
					ByteHelper.toHexString(characteristicUuid), e.getMessage()));
		}
	}

	@Override
	public void write(byte[] value, byte[] characteristicUuid, byte[] serviceUuid) throws DeviceAPIException {
		try {
			LECharacteristic characteristic = servicesWrapper.getCharacteristic(serviceUuid, characteristicUuid);
			if (characteristic != null) {
				remoteGATT.write(characteristic, value);
			} else {
				throw new DeviceAPIException("characteristic not found");
			}
		} catch (Throwable e) {
			// The same wrapping applies here, so the not-found message appears after the value and
			// UUID in hex.
			throw new DeviceAPIException(String.format("writting %s on characteristic %s failed : %s",
					ByteHelper.toHexString(value), ByteHelper.toHexString(characteristicUuid), e.getMessage()));
		}
	}

	@Override
	public byte[] read(byte[] characteristicUuid, byte[] serviceUuid) throws DeviceAPIException {
		try {
			LECharacteristic characteristic = servicesWrapper.getCharacteristic(serviceUuid, characteristicUuid);
			// Only BLEException is caught below, so this exception reaches the caller with its
			// bare message, unlike in write and enableNotification.
			if (characteristic == null) {
				throw new DeviceAPIException("characteristic not found");
			}
			return remoteGATT.read(characteristic);
		} catch (BLEException e) {
			throw new DeviceAPIException(String.format("reading value of characteristic %s failed : %s",
					ByteHelper.toHexString(characteristicUuid), e.getMessage()));
		}
	}

	@Override
	public void setBLENotificationListener(BLENotificationListener bleNotificationListener) {
		this.bleNotificationListener = bleNotificationListener;
	}

	@Override
	public void onRemoteCharacteristicChanged(int handle, byte[] value) {
		// Notifications identify the characteristic by attribute handle, so the cached wrapper
		// maps it back; unknown handles are ignored.
		LECharacteristic characteristic = servicesWrapper.getCharacteristic(handle);
		if (characteristic != null) {
			// The field is copied to a local so the null check and the call use the same reference
			// even if the listener is replaced meanwhile.
			BLENotificationListener bleNotificationListener = this.bleNotificationListener;
			if (bleNotificationListener != null) {
				bleNotificationListener.onNotification(characteristic.getUuid(), value);
			}
		}
	}

}
