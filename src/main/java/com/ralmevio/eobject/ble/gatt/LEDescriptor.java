package com.ralmevio.eobject.ble.gatt;

/**
 * A descriptor of a remote characteristic; the UUID is big-endian.
 */
public class LEDescriptor {

    private byte[] uuid;
    private int handle;

    public LEDescriptor(byte[] uuid, int handle) {
        this.uuid = uuid;
        this.handle = handle;
    }

    public byte[] getUuid() {
        return uuid;
    }

    public int getHandle() {
        return handle;
    }

}
