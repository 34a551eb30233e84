/*
 * Wraps one CBCharacteristic proxy: getUuid reads its CBUUID as bytes, and getDescriptors copies
 * its descriptors array into new wrappers on each call.
 */
package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Proxy;

import java.util.ArrayList;
import java.util.List;

public class CBCharacteristicWrapper {

    /**
     * the CBCharacteristic, passed to the CBPeripheral requests
     */
    final Proxy characteristic;

    public CBCharacteristicWrapper(Proxy characteristic) {
        this.characteristic = characteristic;
    }

    public byte[] getUuid() {
        // Two bytes for a 16-bit UUID, sixteen for a 128-bit one.
        return new CBUUIDWrapper(characteristic.sendProxy("UUID")).getBytes();
    }

    /**
     * Descriptors found by CBPeripheralWrapper.discover().
     */
    public Iterable<CBDescriptorWrapper> getDescriptors() {
        List<CBDescriptorWrapper> descriptors = new ArrayList<CBDescriptorWrapper>();
        // A nil descriptors array, as before discovery, gives an empty list rather than an error.
        for (Object descriptor : new NSArrayWrapper(characteristic.sendProxy("descriptors")).getList()) {
            descriptors.add(new CBDescriptorWrapper((Proxy) descriptor));
        }
        return descriptors;
    }
}
