package com.ralmevio.velnotia.device.internal.model.dfu.ble;

import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

/**
 * Service of a pipette bootloader waiting for a firmware (legacy DFU).
 */
public enum DFUService {
	DFU_SERVICE("0x000015301212EFDE1523785FEABCD123");

	private byte[] uuid;

	private DFUService(String uuid) {
		this.uuid = ByteHelper.fromString(uuid);
	}

	/**
	 * @return the 128-bit UUID, most significant byte first
	 */
	public byte[] getUuid() {
		return uuid;
	}
}
