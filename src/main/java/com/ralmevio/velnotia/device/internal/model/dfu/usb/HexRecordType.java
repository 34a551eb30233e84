/*
 * Converts the numeric type field of a record, 0 to 5, to a constant and back.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.usb;

/**
 * Intel HEX record types.
 * 
 * 
 */
public enum HexRecordType {

	DATA(0), EOF(1), EXTENDED_SEGMENT_ADDRESS_RECORD(2), START_SEGMENT_ADDRESS_RECORD(3), EXTENDED_LINEAR_ADDRESS_RECORD(
			4), START_LINEAR_ADDRESS_RECORD(5);

	private int value;

	private HexRecordType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static HexRecordType forValue(int value) {
		for (HexRecordType type : HexRecordType.values()) {
			if ((type.value == value)) {
				return type;
			}
		}
		// Values above 5, or negative ones, give null, so a caller that reads a record type must
		// handle that case.
		return null;
	}
}
