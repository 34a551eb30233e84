/*
 * Wraps one CBDescriptor proxy and returns its UUID as the bytes of its CBUUID.
 */
package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Proxy;

public class CBDescriptorWrapper {

    private final Proxy descriptor;

    public CBDescriptorWrapper(Proxy descriptor) {
        this.descriptor = descriptor;
    }

    public byte[] getUuid() {
        return new CBUUIDWrapper(descriptor.sendProxy("UUID")).getBytes();
    }
}
