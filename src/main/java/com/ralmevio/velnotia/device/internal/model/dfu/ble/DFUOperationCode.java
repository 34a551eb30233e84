/*
 * Maps each legacy DFU control-point operation to the one-byte code sent or received for it.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.ble;

/**
 * Op codes of the legacy DFU control point.
 */
public enum DFUOperationCode {
	START_DFU(1), INIT_DFU_PARAMS(2), RECEIVE_FIRMWARE_IMAGE(3), VALIDATE(4), ACTIVATE_AND_RESET(5), RESET(6),
	PACKET_RECEIPT_NOTIF_REQ(8), RESPONSE_CODE(0x10), PACKET_RECEIPT_NOTIF(0x11);

	private byte code;

	private DFUOperationCode(int code) {
		// Every code here is at most 0x11, so the narrowing cast keeps its value.
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}
}
