/*
 * Wraps one CBService proxy; it gives the service's UUID bytes and, on each call, a fresh list of
 * characteristic wrappers built from its characteristics array.
 */
package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Proxy;

import java.util.ArrayList;
import java.util.List;

public class CBServiceWrapper {

    /**
     * the CBService, passed to the CBPeripheral requests
     */
    final Proxy service;

    public CBServiceWrapper(Proxy service) {
        this.service = service;
    }

    public byte[] getUuid() {
        return new CBUUIDWrapper(service.sendProxy("UUID")).getBytes();
    }

    /**
     * Characteristics found by CBPeripheralWrapper.discover().
     */
    public Iterable<CBCharacteristicWrapper> getCharacteristics() {
        List<CBCharacteristicWrapper> characteristics = new ArrayList<CBCharacteristicWrapper>();
        // A nil characteristics array, as before discovery, gives an empty list.
        for (Object characteristic : new NSArrayWrapper(service.sendProxy("characteristics")).getList()) {
            characteristics.add(new CBCharacteristicWrapper((Proxy) characteristic));
        }
        return characteristics;
    }
}
