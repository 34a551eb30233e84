package com.ralmevio.eobject.corebluetooth.tools.model;

/**
 * Receives the values (read replies and notifications) and the write confirmations of a
 * connected peripheral.
 */
public interface CBRemoteGATTListener {

    void onRemoteCharacteristicChanged(byte[] characteristicUuid, byte[] value);

    void onRemoteCharacteristicWrite(byte[] characteristicUuid);
}
