package com.ralmevio.velnotia.device.internal.model;

import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

/**
 * GATT service a Pipetman exchanges GECP messages on (UUID chosen by this project).
 */
public enum PipetmanService {
	DATA_SERVICE("0xA0B100015F3C4E2B9C3D7E8F90A1B2C3");

	private byte[] uuid;

	private PipetmanService(String uuid) {
		this.uuid = ByteHelper.fromString(uuid);
	}

	/**
	 * @return the 128-bit UUID, most significant byte first
	 */
	public byte[] getUuid() {
		return uuid;
	}
}
