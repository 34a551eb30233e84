package com.ralmevio.velnotia.device.internal.model;

import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

/**
 * Characteristics of the Pipetman data service: RX is written by the host, TX notifies it (UUIDs chosen by this project).
 */
public enum PipetmanCharacteristic {
	RX("0xA0B100025F3C4E2B9C3D7E8F90A1B2C3"), TX("0xA0B100035F3C4E2B9C3D7E8F90A1B2C3");

	private byte[] uuid;

	private PipetmanCharacteristic(String uuid) {
		this.uuid = ByteHelper.fromString(uuid);
	}

	/**
	 * @return the 128-bit UUID, most significant byte first
	 */
	public byte[] getUuid() {
		return uuid;
	}
}
