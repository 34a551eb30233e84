/*
 * Pairs a start address with the bytes to write there; the object only carries them and formats
 * them for logs.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.usb;

import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

/**
 * One block of firmware: the bytes to write at an address.
 */
public class FirmwareData {

	private int address;
	private byte[] data;

	public FirmwareData(int address, byte[] data) {
		this.address = address;
		this.data = data;
	}

	public int getAddress() {
		return address;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		// Prints the address in hex with no prefix, so 4096 gives "1000".
		return "FirmwareData [address=" + Integer.toHexString(address) + ", data=" + ByteHelper.toHexString(data) + "]";
	}
}
