package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the elements of an NSArray (a nil NSArray gives an empty list). Elements are Proxy
 * objects, or Java Strings for NSStrings.
 */
public class NSArrayWrapper {

    private final Proxy array;

    public NSArrayWrapper(Proxy array) {
        this.array = array;
    }

    public List<?> getList() {
        List<Object> list = new ArrayList<Object>();
        int count = array == null ? 0 : array.sendInt("count");
        for (int i = 0; i < count; i++) {
            list.add(array.send("objectAtIndex:", (long) i));
        }
        return list;
    }
}
