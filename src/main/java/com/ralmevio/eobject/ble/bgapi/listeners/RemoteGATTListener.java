package com.ralmevio.eobject.ble.bgapi.listeners;

public interface RemoteGATTListener {

    /**
     * A notification or indication of the attribute at handle.
     */
    void onRemoteCharacteristicChanged(int handle, byte[] value);

}
