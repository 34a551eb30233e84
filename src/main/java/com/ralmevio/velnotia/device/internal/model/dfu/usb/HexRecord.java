/*
 * Carries one parsed record of a firmware file as its record type, address and data bytes, set
 * once in the constructor and returned unchanged by the getters.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.usb;

import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

/**
 * One record of a firmware file: its type, address and data.
 */
public class HexRecord {

	private HexRecordType type;
	private int address;
	private byte[] data;

	public HexRecord(HexRecordType type, int address, byte[] data) {
		this.type = type;
		this.address = address;
		this.data = data;
	}

	public HexRecordType getType() {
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
		// Both address and data print in hex, and Integer.toHexString treats the address as
		// unsigned, so -1 prints as ffffffff.
		return "HexRecord [type=" + type + ", address=" + Integer.toHexString(address) + ", data=" + ByteHelper.toHexString(data) + "]";
	}
}
