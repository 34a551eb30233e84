/*
 * Holds one discovered characteristic and the descriptors added after it, and finds a descriptor
 * by UUID.
 */
package com.ralmevio.eobject.ble.gatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A remote characteristic: the UUID (big-endian) and handle of its value, and its descriptors.
 */
public class LECharacteristic {

    private byte[] uuid;
    private int handle;
    /**
     * Filled in discovery order by addDescriptor; duplicates are kept.
     */
    private List<LEDescriptor> descriptors = new ArrayList<>();

    public LECharacteristic(byte[] uuid, int handle) {
        this.uuid = uuid;
        this.handle = handle;
    }

    public byte[] getUuid() {
        return uuid;
    }

    public int getHandle() {
        return handle;
    }

    public void addDescriptor(LEDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    /**
     * Compares UUID contents with Arrays.equals, so a fresh array with the same bytes matches;
     * returns the first match, or null if none.
     */
    public LEDescriptor getDescriptor(byte[] uuid) {
        for (LEDescriptor descriptor : descriptors) {
            if (Arrays.equals(descriptor.getUuid(), uuid)) {
                return descriptor;
            }
        }
        return null;
    }

}
