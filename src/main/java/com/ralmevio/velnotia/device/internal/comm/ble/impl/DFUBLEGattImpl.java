/*
 * Runs a firmware update over BLE in five phases: start with image sizes, initialize parameters
 * with an init packet carrying the image CRC, upload the image in 20-byte packets, validate, then
 * activate and reset. Commands go to the control point characteristic and data goes to the packet
 * characteristic, both through the shared BLEConn. Replies arrive through onNotification, which
 * appends them per characteristic UUID to the notifications map. The two wait methods poll that
 * map, and downloadFirmware clears it between phases so that an earlier reply cannot satisfy a
 * later wait. The constructor checks the remote services and enables control point notifications,
 * and it must succeed before downloadFirmware can receive any response.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl;

import com.ralmevio.velnotia.device.api.comm.ble.DFUBLEGatt;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentType;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEConn;
import com.ralmevio.velnotia.device.internal.model.dfu.ble.DFUCharacteristic;
import com.ralmevio.velnotia.device.internal.model.dfu.ble.DFUOperationCode;
import com.ralmevio.velnotia.device.internal.model.dfu.ble.DFUService;
import com.ralmevio.velnotia.device.internal.model.dfu.ble.DFUStatus;
import com.ralmevio.velnotia.device.internal.model.dfu.ble.DFUUpdateMode;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.FirmwareData;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.CRCHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.FirmwareLoader;
import com.ralmevio.velnotia.device.internal.tools.helper.IntegerHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFUBLEGattImpl implements DFUBLEGatt, BLENotificationListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(DFUBLEGattImpl.class);
	/**
	 * Milliseconds each wait method keeps polling, counted from the start of the wait; with 100 ms
	 * sleeps this is about 25 polls before it gives up.
	 */
	private static final int TIMEOUT = 2500;
	private BLEConn bleConn;
	/**
	 * Keyed by the hex string of a characteristic UUID, with each list in arrival order. Compound
	 * get-then-put and list iteration run in synchronized (notifications) blocks, which use the
	 * same lock as the wrapper's own single calls.
	 */
	private Map<String, List<byte[]>> notifications = Collections.synchronizedMap(new HashMap<>());

	public DFUBLEGattImpl(BLEConn bleConn) throws DeviceAPIException {
		this.bleConn = bleConn;
		// Registered before the checks, so control point notifications reach the map as soon as
		// they are enabled below.
		bleConn.setBLENotificationListener(this);

		try {
			// Every DFUService constant must exist remotely; the first missing one aborts
			// construction.
			for (DFUService dfuService : DFUService.values()) {
				LOGGER.info("checking if DFU service {} exists on remote gatt...",
						ByteHelper.toHexString(dfuService.getUuid()));
				if (!bleConn.hasService(dfuService.getUuid())) {
					throw new DeviceAPIException(
							String.format("service %s not found on remote gatt", ByteHelper.toHexString(dfuService.getUuid())));
				}
			}

			LOGGER.info("checking if control/packet characteristics exist on remote gatt...");
			boolean hasControlPoint = bleConn.hasCharacteristic(DFUCharacteristic.DFU_CONTROL_POINT.getUuid(),
					DFUService.DFU_SERVICE.getUuid());
			boolean hasPacket = bleConn.hasCharacteristic(DFUCharacteristic.DFU_PACKET.getUuid(),
					DFUService.DFU_SERVICE.getUuid());
			if (!hasControlPoint || !hasPacket) {
				throw new DeviceAPIException(String.format("control/packet characteristics not found on remote gatt : %s / %s",
						ByteHelper.toHexString(DFUCharacteristic.DFU_CONTROL_POINT.getUuid()),
						ByteHelper.toHexString(DFUCharacteristic.DFU_PACKET.getUuid())));
			}

			// The version characteristic is optional: if present it is only read and logged, and
			// if absent only a warning is logged.
			if (bleConn.hasCharacteristic(DFUCharacteristic.DFU_VERSION.getUuid(), DFUService.DFU_SERVICE.getUuid())) {
				LOGGER.info("dfu version is {}", ByteHelper.toHexString(ByteHelper
						.reverse(bleConn.read(DFUCharacteristic.DFU_VERSION.getUuid(), DFUService.DFU_SERVICE.getUuid()))));
			} else {
				LOGGER.warn("no characteristic version found having uuid {}",
						ByteHelper.toHexString(DFUCharacteristic.DFU_VERSION.getUuid()));
			}

			LOGGER.info("enabling notification on controlPoint characteristic...");
			bleConn.enableNotification(DFUCharacteristic.DFU_CONTROL_POINT.getUuid(), DFUService.DFU_SERVICE.getUuid());
		} catch (Throwable t) {
			// The connection is owned here, and the caller gets no object to close it with.
			bleConn.close();
			// Any failure, including the ones thrown above, is rewrapped with only its message, so
			// the cause's stack trace is not kept.
			throw new DeviceAPIException(String.format("initializing DFUBLEGatt failed : %s", t.getMessage()));
		}
	}

	@Override
	public void close() {
		LOGGER.info("closing...");
		bleConn.close();
	}

	@Override
	public void downloadFirmware(File file) throws DeviceAPIException {
		try {
			// Fixed to APPLICATION, so only the third of the three size fields below carries
			// image.length; for example, a 1000-byte image sends 0, 0, 1000.
			DFUUpdateMode mode = DFUUpdateMode.APPLICATION;
			byte[] image = getImage(file);
			byte[] cmd;

			// Start DFU Procedure
			cmd = new byte[] { DFUOperationCode.START_DFU.getCode(), mode.getCode() };
			LOGGER.info("sending start DFU : {}", ByteHelper.toHexString(cmd));
			bleConn.write(cmd, DFUCharacteristic.DFU_CONTROL_POINT.getUuid(), DFUService.DFU_SERVICE.getUuid());
			byte[] imageSize = getImageSize(mode == DFUUpdateMode.SOFT_DEVICE ? image.length : 0,
					mode == DFUUpdateMode.BOOTLOADER ? image.length : 0, mode == DFUUpdateMode.APPLICATION ? image.length : 0);
			LOGGER.info("sending imageSize {}", ByteHelper.toHexString(imageSize));
			bleConn.write(imageSize, DFUCharacteristic.DFU_PACKET.getUuid(), DFUService.DFU_SERVICE.getUuid());
			// The START_DFU response is awaited only after both the opcode and the sizes have been
			// written.
			DFUStatus status = waitForResponseCode(DFUOperationCode.START_DFU);
			if (status != DFUStatus.SUCCESS) {
				throw new Exception("start DFU failed : status is " + status);
			}

			// Initialize DFU Parameters Procedure
			notifications.clear();
			// The map was just cleared, so only replies to this phase are scanned. The trailing 0
			// marks the start of the init packet and the 1 sent below marks its completion.
			cmd = new byte[] { DFUOperationCode.INIT_DFU_PARAMS.getCode(), 0 };
			LOGGER.info("sending the Initialize DFU Parameters START : {}", ByteHelper.toHexString(cmd));
			bleConn.write(cmd, DFUCharacteristic.DFU_CONTROL_POINT.getUuid(), DFUService.DFU_SERVICE.getUuid());
			// Three fixed fields, one compatible id, and the image's CRC-16-CCITT as 2 bytes
			// reversed by ByteHelper.reverse; buildInitPacket lays these out in that order.
			byte[] initPacket = buildInitPacket(ByteHelper.fromString("0xFFFF"), ByteHelper.fromString("0xFFFF"),
					ByteHelper.fromString("0xFFFFFFFF"), Arrays.asList(new byte[][] { ByteHelper.fromString("0xFEFF") }),
					ByteHelper.reverse(IntegerHelper.toBytes(CRCHelper.getCRC16CCITT(image), 2)));
			LOGGER.info("sending initPacket {}", ByteHelper.toHexString(initPacket));
			// Written in order, in slices of at most 20 bytes.
			for (byte[] initPacketPart : ByteHelper.split(initPacket, 20)) {
				bleConn.write(initPacketPart, DFUCharacteristic.DFU_PACKET.getUuid(), DFUService.DFU_SERVICE.getUuid());
			}
			cmd = new byte[] { DFUOperationCode.INIT_DFU_PARAMS.getCode(), 1 };
			LOGGER.info("sending the Initialize DFU Parameters COMPLETE : {}", ByteHelper.toHexString(cmd));
			bleConn.write(cmd, DFUCharacteristic.DFU_CONTROL_POINT.getUuid(), DFUService.DFU_SERVICE.getUuid());
			status = waitForResponseCode(DFUOperationCode.INIT_DFU_PARAMS);
			if (status != DFUStatus.SUCCESS) {
				throw new Exception("init DFU Parameters failed : status is " + status);
			}

			// Receive Firmware Image Procedure
			notifications.clear();
			// The 100 here matches the (i + 1) % 100 receipt check in the upload loop below.
			cmd = new byte[] { DFUOperationCode.PACKET_RECEIPT_NOTIF_REQ.getCode(), (byte) 100, (byte) 0 };
			LOGGER.info("sending packet receipt notification request : {}", ByteHelper.toHexString(cmd));
			bleConn.write(cmd, DFUCharacteristic.DFU_CONTROL_POINT.getUuid(), DFUService.DFU_SERVICE.getUuid());
			cmd = new byte[] { DFUOperationCode.RECEIVE_FIRMWARE_IMAGE.getCode() };
			LOGGER.info("sending Receive Firmware Image request : {}", ByteHelper.toHexString(cmd));
			// No response is awaited here; the RECEIVE_FIRMWARE_IMAGE response is awaited after
			// the last packet.
			bleConn.write(cmd, DFUCharacteristic.DFU_CONTROL_POINT.getUuid(), DFUService.DFU_SERVICE.getUuid());

			LOGGER.info("uploading firmware...");
			List<byte[]> packets = ByteHelper.split(image, 20);
			for (int i = 0; i < packets.size(); i++) {
				bleConn.write(packets.get(i), DFUCharacteristic.DFU_PACKET.getUuid(), DFUService.DFU_SERVICE.getUuid());
				// Checks after every 100th packet but not after the last, whose outcome comes from
				// the response code instead. Every packet before the last is a full 20 bytes, so
				// the expected byte count is (i + 1) * 20: after index 99 it is 2000, after index
				// 199 it is 4000.
				if (i + 1 != packets.size() && (i + 1) % 100 == 0) {
					int nbrPackets = waitForPacketReceiptNotification();
					if (nbrPackets != (i + 1) * 20) {
						throw new Exception("number of received bytes by the device does not match with number of sent packets : "
								+ nbrPackets + " packets received, " + ((i + 1) * 20) + " packets sent");
					}
					// waitForPacketReceiptNotification reads only the first queued notification,
					// so the list is emptied to make the next receipt the first.
					notifications.clear();
				}
			}
			status = waitForResponseCode(DFUOperationCode.RECEIVE_FIRMWARE_IMAGE);
			if (status != DFUStatus.SUCCESS) {
				throw new Exception("firmware upload failed : status is " + status);
			}

			// Validate Firmware Image Procedure
			notifications.clear();
			cmd = new byte[] { DFUOperationCode.VALIDATE.getCode() };
			LOGGER.info("sending Validate request : {}", ByteHelper.toHexString(cmd));
			bleConn.write(cmd, DFUCharacteristic.DFU_CONTROL_POINT.getUuid(), DFUService.DFU_SERVICE.getUuid());
			status = waitForResponseCode(DFUOperationCode.VALIDATE);
			if (status != DFUStatus.SUCCESS) {
				throw new Exception("validate request failed : status is " + status);
			}

			// Activate & Reset Procedure
			notifications.clear();
			cmd = new byte[] { DFUOperationCode.ACTIVATE_AND_RESET.getCode() };
			LOGGER.info("sending Activate and Reset request : {}", ByteHelper.toHexString(cmd));
			// Final step: no response is awaited, and the method returns once this write
			// completes.
			bleConn.write(cmd, DFUCharacteristic.DFU_CONTROL_POINT.getUuid(), DFUService.DFU_SERVICE.getUuid());

		} catch (Throwable t) {
			// A phase failure, timeout or BLE error ends the procedure here, and later phases are
			// not attempted.
			throw new DeviceAPIException(String.format("downloading firmware %s failed : %s", file, t.getMessage()));
		}
	}

	@Override
	public void onNotification(byte[] uuid, byte[] value) {
		String uuidStr = ByteHelper.toHexString(uuid);
		// Check-then-put and the append run under the map's lock, the same lock the wait methods
		// hold while reading the lists, so no list changes while it is being iterated.
		synchronized (notifications) {
			if (notifications.get(uuidStr) == null) {
				notifications.put(uuidStr, new ArrayList<byte[]>());
			}
			notifications.get(uuidStr).add(value);
		}

	}

	private byte[] getImage(File file) throws DeviceAPIException {
		// Concatenates the data of each loaded FirmwareData in list order; an empty list gives an
		// empty image.
		List<FirmwareData> firmwareDataList = FirmwareLoader.load(ComponentType.BLE, file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			for (FirmwareData firmwareData : firmwareDataList) {
				baos.write(firmwareData.getData());
			}
		} catch (IOException e) {
		}
		return baos.toByteArray();
	}

	/**
	 * Builds 12 bytes: three 4-byte fields from IntegerHelper.toBytes, each reversed, in
	 * softdevice, bootloader, application order.
	 */
	private static byte[] getImageSize(int softdevice, int bootloader, int application) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(ByteHelper.reverse(IntegerHelper.toBytes(softdevice, 4)));
		baos.write(ByteHelper.reverse(IntegerHelper.toBytes(bootloader, 4)));
		baos.write(ByteHelper.reverse(IntegerHelper.toBytes(application, 4)));
		return baos.toByteArray();
	}

	/**
	 * Layout: deviceType, deviceRevision, appVersion, a 2-byte reversed count of compatibleIds,
	 * each id, then firmwareCRC. With the values passed by downloadFirmware, the count is 1 and is
	 * followed by one id.
	 */
	private static byte[] buildInitPacket(byte[] deviceType, byte[] deviceRevision, byte[] appVersion,
			List<byte[]> compatibleIds, byte[] firmwareCRC) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(deviceType);
		baos.write(deviceRevision);
		baos.write(appVersion);
		baos.write(ByteHelper.reverse(IntegerHelper.toBytes(compatibleIds.size(), 2)));
		for (byte[] id : compatibleIds) {
			baos.write(id);
		}
		baos.write(firmwareCRC);
		return baos.toByteArray();
	}

	/**
	 * Polls every 100 ms until TIMEOUT ms after the call began. Each pass scans all control point
	 * notifications and keeps those of exactly 3 bytes whose first byte is RESPONSE_CODE and
	 * second byte is the awaited opcode. The third byte, read unsigned, maps to a DFUStatus, and
	 * if several notifications match, the last one in the list wins.
	 */
	private DFUStatus waitForResponseCode(DFUOperationCode operationCode) throws DeviceAPIException {
		String uuidStr = ByteHelper.toHexString(DFUCharacteristic.DFU_CONTROL_POINT.getUuid());

		LOGGER.debug("waiting for response code on control characteristic for operationCode={}", operationCode);
		Date timeout = new Date();
		DFUStatus received = null;
		while (timeout.getTime() + TIMEOUT > new Date().getTime() && received == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before converting the interruption to a
				// DeviceAPIException.
				Thread.currentThread().interrupt();
				throw new DeviceAPIException(String.format("interrupted while waiting for response code of operationCode %s",
						operationCode));
			}
			synchronized (notifications) {
				if (notifications.get(uuidStr) != null) {
					for (byte[] value : notifications.get(uuidStr)) {
						if (value.length != 3) {
							continue;
						}
						if (value[0] == DFUOperationCode.RESPONSE_CODE.getCode() && value[1] == operationCode.getCode()) {
							received = DFUStatus.forCode(value[2] & 0xFF);
						}
					}
				}
			}
		}
		// No matching reply arrived within TIMEOUT.
		if (received == null) {
			throw new DeviceAPIException(
					String.format("notification response no received for operationCode %s on control point characteristic", operationCode));
		}
		return received;
	}

	/**
	 * Uses the same polling as waitForResponseCode, but looks only at the first queued
	 * notification. If that notification is 5 bytes long with the PACKET_RECEIPT_NOTIF opcode,
	 * bytes 1 to 4 are reversed and read as the count the device reports, which downloadFirmware
	 * compares with the bytes sent.
	 */
	private int waitForPacketReceiptNotification() throws DeviceAPIException {
		String uuidStr = ByteHelper.toHexString(DFUCharacteristic.DFU_CONTROL_POINT.getUuid());

		LOGGER.debug("waiting for packet receipt notification on control point characteristic...");
		Date timeout = new Date();
		// -1 means nothing has been received yet.
		int nbrPackets = -1;
		while (timeout.getTime() + TIMEOUT > new Date().getTime() && nbrPackets == -1) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DeviceAPIException("interrupted while waiting for packet receipt notification");
			}
			synchronized (notifications) {
				if (notifications.get(uuidStr) != null && notifications.get(uuidStr).size() > 0) {
					byte[] value = notifications.get(uuidStr).get(0);
					if (value.length != 5) {
						// Moves on to the next polling pass after another sleep; the same first
						// entry is examined on every pass.
						continue;
					}
					if (value[0] == DFUOperationCode.PACKET_RECEIPT_NOTIF.getCode()) {
						nbrPackets = IntegerHelper.fromBytes(ByteHelper.reverse(Arrays.copyOfRange(value, 1, 5)));
					}
				}
			}
		}
		if (nbrPackets == -1) {
			throw new DeviceAPIException("packet receipt notification no received on control point characteristic");
		}
		return nbrPackets;
	}
}
