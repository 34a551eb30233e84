/*
 * Adapts a CoreBluetooth peripheral to BLEConn, turning asynchronous read and write callbacks into
 * blocking calls. read and write first clear the per-characteristic entry, keyed by the UUID's hex
 * string, and then issue the request. They then poll until the matching callback fills
 * characteristicValues or writtenCharacteristics, or until about 4 s have passed. Service,
 * characteristic and descriptor lookups scan the peripheral's lists on every call, comparing UUIDs
 * byte by byte. Notifications also land in characteristicValues, so a notification that arrives
 * during a read of the same characteristic is returned as that read's value.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.mac;

import com.ralmevio.eobject.ble.enums.DescriptorType;
import com.ralmevio.eobject.corebluetooth.tools.exception.CoreBluetoothException;
import com.ralmevio.eobject.corebluetooth.tools.model.CBRemoteGATTListener;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBCentralManagerWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBCharacteristicWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBDescriptorWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBPeripheralWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBServiceWrapper;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.BLENotificationListener;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEConn;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CBBLEConn implements BLEConn, CBRemoteGATTListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(CBBLEConn.class);

	private CBCentralManagerWrapper manager;
	private CBPeripheralWrapper peripheral;
	private BLENotificationListener bleNotificationListener;
	/**
	 * Keys are hex strings because byte arrays compare by identity as map keys; the map is
	 * synchronized because callbacks fill it while read polls it.
	 */
	private Map<String, byte[]> characteristicValues = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Holds the hex UUIDs of characteristics whose write was confirmed; an entry is removed only
	 * when the next write of that characteristic begins.
	 */
	private Set<String> writtenCharacteristics = Collections.synchronizedSet(new HashSet<>());

	public CBBLEConn(CBCentralManagerWrapper manager, CBPeripheralWrapper peripheral) throws DeviceAPIException {
		this.manager = manager;
		this.peripheral = peripheral;
		// The read and write waits finish only through callbacks delivered to this registered
		// listener; without it they time out.
		this.peripheral.setRemoteGATTListener(this);
	}

	@Override
	public void close() {
		try {
			LOGGER.info("disconnecting from {}", ByteHelper.toHexString(peripheral.getIdentifier()));
			// Failures while cancelling the connection are ignored, so close never throws.
			manager.cancelPeripheralConnection(peripheral);
		} catch (Throwable e) {
			;
		}
	}

	@Override
	public boolean hasService(byte[] uuid) {
		CBServiceWrapper service = null;
		try {
			service = getService(uuid);
		} catch (CoreBluetoothException e) {
			// A lookup failure is logged and reported as an absent service rather than thrown.
			LOGGER.warn("following exception was thrown", e);
			return false;
		}
		return service != null;
	}

	@Override
	public boolean hasCharacteristic(byte[] uuid, byte[] serviceUuid) {
		CBCharacteristicWrapper characteristic = null;
		try {
			characteristic = getCharacteristic(uuid, serviceUuid);
		} catch (CoreBluetoothException e) {
			LOGGER.warn("following exception was thrown", e);
			return false;
		}
		return characteristic != null;
	}

	@Override
	public void enableNotification(byte[] characteristicUuid, byte[] serviceUuid) throws DeviceAPIException {
		try {
			CBCharacteristicWrapper characteristic = getCharacteristic(characteristicUuid, serviceUuid);
			if (characteristic != null) {
				// The CCCD is only checked for existence; notifications are switched on through
				// setNotifyValue rather than by writing the descriptor.
				CBDescriptorWrapper descriptor = getDescriptor(DescriptorType.CLIENT_CHARACTERISTIC_CONFIGURATION
						.getUuid(), characteristic);
				if (descriptor == null) {
					throw new DeviceAPIException("no CCCD found");
				}
				peripheral.setNotifyValue(true, characteristic);
				return;
			}
			// Reached when the lookup returned null, whether the service or the characteristic was
			// missing; the catch below wraps it with the UUID.
			throw new DeviceAPIException("characteristic not found on remote gatt");
		} catch (Throwable e) {
			throw new DeviceAPIException(String.format("enabling notification on characteristic %s failed : %s",
					ByteHelper.toHexString(characteristicUuid), e.getMessage()));
		}
	}

	@Override
	public void write(byte[] value, byte[] characteristicUuid, byte[] serviceUuid) throws DeviceAPIException {
		try {
			// The old confirmation is cleared before the write is issued, so a confirmation from
			// an earlier write of this characteristic is not mistaken for this one.
			writtenCharacteristics.remove(ByteHelper.toHexString(characteristicUuid));
			CBCharacteristicWrapper characteristic = getCharacteristic(characteristicUuid, serviceUuid);
			if (characteristic != null) {
				peripheral.writeValueForCharacteristic(value, characteristic);
				waitForCharacteristicWrite(characteristicUuid);
			} else {
				throw new DeviceAPIException("characteristic not found on remote gatt");
			}
		} catch (Throwable e) {
			throw new DeviceAPIException(String.format("writting %s on characteristic %s failed : %s",
					ByteHelper.toHexString(value), ByteHelper.toHexString(characteristicUuid), e.getMessage()));
		}
	}

	@Override
	public byte[] read(byte[] characteristicUuid, byte[] serviceUuid) throws DeviceAPIException {
		try {
			CBCharacteristicWrapper characteristic = getCharacteristic(characteristicUuid, serviceUuid);
			if (characteristic != null) {
				// The stale value is cleared before the read request for the same reason; a value
				// still present would be returned at once.
				characteristicValues.remove(ByteHelper.toHexString(characteristicUuid));
				peripheral.readCharacteristic(characteristic);
				return waitForCharacteristicValue(characteristicUuid);
			} else {
				throw new DeviceAPIException("characteristic not found on remote gatt");
			}
		} catch (Throwable e) {
			throw new DeviceAPIException(String.format("reading value of characteristic %s failed : %s",
					ByteHelper.toHexString(characteristicUuid), e.getMessage()));
		}
	}

	@Override
	public void setBLENotificationListener(BLENotificationListener bleNotificationListener) {
		this.bleNotificationListener = bleNotificationListener;
	}

	@Override
	public void onRemoteCharacteristicChanged(byte[] characteristicUuid, byte[] value) {
		// Storing the value here is what completes a pending waitForCharacteristicValue; the
		// listener is then notified.
		characteristicValues.put(ByteHelper.toHexString(characteristicUuid), value);
		BLENotificationListener bleNotificationListener = this.bleNotificationListener;
		if (bleNotificationListener != null) {
			bleNotificationListener.onNotification(characteristicUuid, value);
		}
	}

	@Override
	public void onRemoteCharacteristicWrite(byte[] characteristicUuid) {
		// Completes a pending waitForCharacteristicWrite for this UUID.
		writtenCharacteristics.add(ByteHelper.toHexString(characteristicUuid));
	}

	private CBServiceWrapper getService(byte[] serviceUuid) throws CoreBluetoothException {
		// A linear search that returns the first matching service, or null if none matches.
		for (CBServiceWrapper service : peripheral.getServices()) {
			if (Arrays.equals(service.getUuid(), serviceUuid)) {
				return service;
			}
		}
		return null;
	}

	private CBCharacteristicWrapper getCharacteristic(byte[] characteristicUuid, byte[] serviceUuid)
			throws CoreBluetoothException {
		// An unknown service yields null, just like an unknown characteristic.
		CBServiceWrapper service = getService(serviceUuid);
		if (service == null) {
			return null;
		}
		for (CBCharacteristicWrapper characteristic : service.getCharacteristics()) {
			if (Arrays.equals(characteristic.getUuid(), characteristicUuid)) {
				return characteristic;
			}
		}
		return null;
	}

	private CBDescriptorWrapper getDescriptor(byte[] descriptorUuid, CBCharacteristicWrapper characteristic)
			throws CoreBluetoothException {
		for (CBDescriptorWrapper descriptor : characteristic.getDescriptors()) {
			if (Arrays.equals(descriptor.getUuid(), descriptorUuid)) {
				return descriptor;
			}
		}
		return null;
	}

	// polls up to 40 times every 100 ms for the value delivered by the read callback
	private byte[] waitForCharacteristicValue(byte[] characteristicUuid) throws DeviceAPIException {
		// 40 polls of 100 ms bound the wait at about 4 s. The first check comes only after a
		// sleep, and an interrupt ends the wait with the interrupt flag kept.
		for (int i = 0; i < 40; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DeviceAPIException(String.format("interrupted while waiting for value of characteristic %s",
						ByteHelper.toHexString(characteristicUuid)));
			}
			// Returned values stay in the map; only the next read of the same characteristic
			// clears them.
			if (characteristicValues.get(ByteHelper.toHexString(characteristicUuid)) != null) {
				return characteristicValues.get(ByteHelper.toHexString(characteristicUuid));
			}
		}
		throw new DeviceAPIException(String.format("no response received for value of characteristic %s",
				ByteHelper.toHexString(characteristicUuid)));
	}

	// polls up to 40 times every 100 ms for the write confirmation callback
	private void waitForCharacteristicWrite(byte[] characteristicUuid) throws DeviceAPIException {
		// The bounds match waitForCharacteristicValue: 40 sleeps of 100 ms, with a check after
		// each sleep.
		for (int i = 0; i < 40; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DeviceAPIException(String.format("interrupted while waiting for write of characteristic %s",
						ByteHelper.toHexString(characteristicUuid)));
			}
			if (writtenCharacteristics.contains(ByteHelper.toHexString(characteristicUuid))) {
				return;
			}
		}
		// Reached after about 4 s without a confirmation; write wraps this message with the value
		// and UUID.
		throw new DeviceAPIException(String.format("no response received for write of characteristic %s",
				ByteHelper.toHexString(characteristicUuid)));
	}
}
