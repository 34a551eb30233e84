package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Proxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies an NSDictionary whose keys are NSStrings: keys become Java Strings, values stay as
 * returned by the bridge (Proxy objects, or Java Strings for NSStrings).
 */
public class NSDictionaryWrapper {

    private final Proxy dictionary;

    public NSDictionaryWrapper(Proxy dictionary) {
        this.dictionary = dictionary;
    }

    public Map<?, ?> getMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        if (dictionary == null) {
            return map;
        }
        for (Object key : new NSArrayWrapper(dictionary.sendProxy("allKeys")).getList()) {
            // a key the bridge leaves as Proxy (e.g. a constant string) gives its text through
            // its description
            map.put(key.toString(), dictionary.send("objectForKey:", key));
        }
        return map;
    }
}
