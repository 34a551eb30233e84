/*
 * Runs BLE scans through a BGAPIManager obtained for the given serial parameters and reports each
 * advertisement as a BLED112BLEDev to a BLEDevListener. scan stores the listener, configures an
 * active scan and passes this object to the manager as the scan callback, so onScan runs for each
 * report and reads the stored listener. onScan collects service UUIDs from every 16-, 32- and
 * 128-bit service list entry and passes them on with the connectable flag and the raw
 * manufacturer-specific data. Failures in opening or scanning are rethrown as DeviceAPIException
 * carrying the cause's message.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.bg;

import com.ralmevio.eobject.ble.bgapi.BGAPIManager;
import com.ralmevio.eobject.ble.bgapi.listeners.LEScanListener;
import com.ralmevio.eobject.ble.bgapi.managers.gap.GAPDiscoverMode;
import com.ralmevio.eobject.ble.bgapi.managers.gap.ScanActivity;
import com.ralmevio.eobject.ble.bgapi.managers.gap.ScanParams;
import com.ralmevio.eobject.ble.enums.AdvertisingDataType;
import com.ralmevio.eobject.ble.enums.PacketType;
import com.ralmevio.eobject.ble.model.SerialParams;
import com.ralmevio.eobject.ble.remote.LEDevice;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDevListener;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEScanner;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BLED112BLEScanner implements BLEScanner, LEScanListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(BLED112BLEScanner.class);

	private BGAPIManager manager;
	/**
	 * Replaced on each scan call; onScan only logs a warning while it is still null.
	 */
	private BLEDevListener listener;

	public BLED112BLEScanner(SerialParams serialParams) throws DeviceAPIException {
		try {
			manager = BGAPIManager.getInstance(serialParams);
		} catch (Throwable e) {
			throw new DeviceAPIException(String.format("opening BG manager failed : %s", e.getMessage()));
		}
	}

	@Override
	public void close() {
		LOGGER.info("closing channel...");
		try {
			// Any failure while closing is ignored, so close never throws.
			manager.close();
		} catch (Throwable e) {
			;
		}
	}

	@Override
	public void scan(int timeout, BLEDevListener listener) throws DeviceAPIException {
		LOGGER.info("scanning pipettes, delay={}ms...", timeout);
		try {
			// The listener is set before scanLE starts, so reports arriving during the scan
			// already find it.
			this.listener = listener;
			ScanParams scanParams = new ScanParams();
			scanParams.setScanInterval(200);
			scanParams.setScanWindow(200);
			scanParams.setScanActivity(ScanActivity.ACTIVE);
			// The timeout is passed to the manager unchanged; the log above treats it as
			// milliseconds.
			manager.scanLE(scanParams, GAPDiscoverMode.GAP_DISCOVER_OBSERVATION, this, timeout);
		} catch (Throwable e) {
			throw new DeviceAPIException(String.format("scanning pipettes failed due to the error : %s", e.getMessage()));
		}
	}

	@Override
	public void onScan(LEDevice device, int rssi, int packetSize, PacketType packetType,
			Map<AdvertisingDataType, byte[]> data) {
		boolean connectable = device.isConnectable();
		// Null when the advertisement carries no manufacturer data; it is forwarded as is.
		byte[] manufacturerDataBuffer = data.get(AdvertisingDataType.MANUFACTURER_SPECIFIC_DATA);
		Set<byte[]> serviceUuids = new HashSet<>();
		try {
			// service UUID lists are little-endian; reverse then cut into UUIDs of the list's size
			for (Map.Entry<AdvertisingDataType, byte[]> entry : data.entrySet()) {
				switch (entry.getKey()) {
				case COMPLETE_LIST_16BIT_SERVICE_IDS:
				case INCOMPLETE_LIST_16BIT_SERVICE_IDS:
					// Example: a 16-bit list received as 0D 18 0F 18 becomes 18 0F 18 0D after
					// reversing and is cut into 180F and 0D... no: into 18 0F and 18 0D, so both
					// UUIDs end up big-endian and their order in the list is reversed.
					serviceUuids.addAll(ByteHelper.split(ByteHelper.reverse(entry.getValue()), 2));
					break;
				case COMPLETE_LIST_32BIT_SERVICE_IDS:
				case INCOMPLETE_LIST_32BIT_SERVICE_IDS:
					serviceUuids.addAll(ByteHelper.split(ByteHelper.reverse(entry.getValue()), 4));
					break;
				case COMPLETE_LIST_128BIT_SERVICE_IDS:
				case INCOMPLETE_LIST_128BIT_SERVICE_IDS:
					serviceUuids.addAll(ByteHelper.split(ByteHelper.reverse(entry.getValue()), 16));
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {

		}
		// A new BLED112BLEDev is built for every report, including repeat reports of the same
		// device, and each one shares this scanner's manager.
		BLED112BLEDev bleDev = new BLED112BLEDev(manager, device);
		// The local copy keeps the null check and the call on the same listener.
		BLEDevListener listener = this.listener;
		if (listener != null) {
			listener.onBLEDevScanned(bleDev, connectable, serviceUuids, manufacturerDataBuffer);
		} else {
			LOGGER.warn("bleDevListener not set");
		}

	}
}
