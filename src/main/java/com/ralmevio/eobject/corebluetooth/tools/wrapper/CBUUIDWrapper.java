package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Proxy;

/**
 * Bytes of a CBUUID, big-endian as CBUUID.data gives them (2 bytes for a 16-bit UUID such as
 * 0x2902, 16 bytes for a 128-bit one).
 */
public class CBUUIDWrapper {

    private final Proxy uuid;

    public CBUUIDWrapper(Proxy uuid) {
        this.uuid = uuid;
    }

    public byte[] getBytes() {
        return new NSDataWrapper(uuid.sendProxy("data")).getBytes();
    }
}
