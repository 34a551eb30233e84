/*
 * Carries one record of an S19 firmware file: its record type, address and data, fixed at
 * construction and read back through getters.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.usb;

import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

/**
 * One record of a firmware file: its type, address and data.
 */
public class S19Record {

	private S19RecordType type;
	private int address;
	private byte[] data;

	public S19Record(S19RecordType type, int address, byte[] data) {
		this.type = type;
		this.address = address;
		this.data = data;
	}

	public S19RecordType getType() {
		return type;
	}

	public int getAddress() {
		return address;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		// Prints the address as unsigned hex with no 0x, e.g. 0x8000 as "8000", and the data
		// through ByteHelper.toHexString.
		return "S19Record [type=" + type + ", address=" + Integer.toHexString(address) + ", data=" + ByteHelper.toHexString(data) + "]";
	}
}
