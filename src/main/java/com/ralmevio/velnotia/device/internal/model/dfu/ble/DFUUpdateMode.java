package com.ralmevio.velnotia.device.internal.model.dfu.ble;

/**
 * Image types of a legacy DFU update.
 */
public enum DFUUpdateMode {
	SOFT_DEVICE(1), BOOTLOADER(2), APPLICATION(4);

	private byte code;

	private DFUUpdateMode(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}
}
