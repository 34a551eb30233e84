package com.ralmevio.velnotia.device.internal.comm.ble.impl.link;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.BLENotificationListener;

/**
 * A connection to a {@link BLEDev}. UUIDs are 16 or 128 bits, most significant byte first; the characteristic
 * comes before its service.
 */
public interface BLEConn {

    /**
     * Disconnects.
     */
    void close();

    boolean hasService(byte[] serviceUuid);

    boolean hasCharacteristic(byte[] characteristicUuid, byte[] serviceUuid);

    /**
     * Turns on the notifications of the characteristic, which must have a client characteristic configuration.
     */
    void enableNotification(byte[] characteristicUuid, byte[] serviceUuid) throws DeviceAPIException;

    void write(byte[] value, byte[] characteristicUuid, byte[] serviceUuid) throws DeviceAPIException;

    byte[] read(byte[] characteristicUuid, byte[] serviceUuid) throws DeviceAPIException;

    void setBLENotificationListener(BLENotificationListener listener);
}
