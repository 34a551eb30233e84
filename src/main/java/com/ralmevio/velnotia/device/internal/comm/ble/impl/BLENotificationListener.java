package com.ralmevio.velnotia.device.internal.comm.ble.impl;

/**
 * Receives the values a connected device notifies on its characteristics.
 */
public interface BLENotificationListener {

    void onNotification(byte[] characteristicUuid, byte[] value);
}
