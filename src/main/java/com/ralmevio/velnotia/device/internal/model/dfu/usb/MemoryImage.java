/*
 * Holds a fixed-size, zero-filled byte buffer that callers write to and read from by offset.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.usb;

/**
 * Represents a memory image.
 * 
 * 
 */
public class MemoryImage {

	private byte[] image;

	public MemoryImage(int size) {
		image = new byte[size];
	}

	public int getMemorySize() {
		return image.length;
	}

	public void set(int offset, byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			// There is no bounds check, so if offset plus bytes.length passes the size, an
			// exception is thrown after the earlier bytes are already written.
			image[offset + i] = bytes[i];
		}
	}

	public byte[] get(int offset, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < bytes.length; i++) {
			// Copies into a new array, so later changes to the returned bytes do not touch the
			// image.
			bytes[i] = image[offset + i];
		}
		return bytes;
	}

}
