/*
 * Converts numeric status codes 1 to 6 to named constants and back.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.ble;

public enum DFUStatus {
	SUCCESS(1), INVALID_STATE(2), NOT_SUPPORTED(3), DATA_SIZE_EXCEEDS_LIMIT(4), CRC_ERROR(5), OPERATION_FAILED(6);

	private int code;

	private DFUStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static DFUStatus forCode(int code) {
		for (DFUStatus status : values()) {
			if (status.code == code) {
				return status;
			}
		}
		// Any code outside 1 to 6, such as 0, returns null, so callers must check the result.
		return null;
	}
}
