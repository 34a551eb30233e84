package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Proxy;

/**
 * Reads the bytes of an NSData (a nil NSData gives no bytes).
 */
public class NSDataWrapper {

    private final Proxy data;

    public NSDataWrapper(Proxy data) {
        this.data = data;
    }

    public byte[] getBytes() {
        int length = data == null ? 0 : data.sendInt("length");
        if (length == 0) {
            return new byte[0];
        }
        return data.sendPointer("bytes").getByteArray(0, length);
    }
}
