package com.ralmevio.velnotia.device.internal.model.dfu.ble;

import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

/**
 * Characteristics of the DFU service.
 */
public enum DFUCharacteristic {
	DFU_CONTROL_POINT("0x000015311212EFDE1523785FEABCD123"), DFU_PACKET("0x000015321212EFDE1523785FEABCD123"),
	DFU_VERSION("0x000015341212EFDE1523785FEABCD123");

	private byte[] uuid;

	private DFUCharacteristic(String uuid) {
		this.uuid = ByteHelper.fromString(uuid);
	}

	/**
	 * @return the 128-bit UUID, most significant byte first
	 */
	public byte[] getUuid() {
		return uuid;
	}
}
