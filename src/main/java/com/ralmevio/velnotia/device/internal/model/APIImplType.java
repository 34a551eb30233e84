package com.ralmevio.velnotia.device.internal.model;

/**
 * Transport under a pipette API: USB serial, BLE through a BLED112 dongle, or BLE through macOS.
 */
public enum APIImplType {
	USB, BLE_BG, BLE_MAC
}
