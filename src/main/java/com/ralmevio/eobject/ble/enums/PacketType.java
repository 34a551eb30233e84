/*
 * Maps the packet_type byte of a scan response event to a constant.
 */
package com.ralmevio.eobject.ble.enums;

/**
 * packet_type of the BGAPI gap_scan_response event.
 */
public enum PacketType {

    CONNECTABLE_ADVERTISEMENT(0), NON_CONNECTABLE_ADVERTISEMENT(2), SCAN_RESPONSE(4), DISCOVERABLE_ADVERTISEMENT(6);

    private int value;

    private PacketType(int value) {
        this.value = value;
    }

    /**
     * Linear search over the four constants; any other value, such as 1 or 3, gives null.
     */
    public static PacketType forValue(int value) {
        for (PacketType packetType : values()) {
            if (packetType.value == value) {
                return packetType;
            }
        }
        return null;
    }

}
