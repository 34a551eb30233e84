/*
 * Reads a wrapped NSNumber proxy as a Java boolean through boolValue.
 */
package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Proxy;

public class NSNumberWrapper {

    private final Proxy number;

    public NSNumberWrapper(Proxy number) {
        this.number = number;
    }

    public boolean getBoolean() {
        return number.sendBoolean("boolValue");
    }
}
