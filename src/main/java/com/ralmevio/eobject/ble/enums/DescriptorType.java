package com.ralmevio.eobject.ble.enums;

/**
 * GATT descriptors, with their 16-bit UUID in big-endian order.
 */
public enum DescriptorType {

    CLIENT_CHARACTERISTIC_CONFIGURATION(new byte[] { 0x29, 0x02 });

    private byte[] uuid;

    private DescriptorType(byte[] uuid) {
        this.uuid = uuid;
    }

    public byte[] getUuid() {
        return uuid;
    }

}
