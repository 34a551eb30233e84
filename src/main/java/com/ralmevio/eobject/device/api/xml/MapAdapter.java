/*
 * Lets JAXB carry a string map as MapElements, turning each key into a QName and back again.
 */
package com.ralmevio.eobject.device.api.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.namespace.QName;

public class MapAdapter extends XmlAdapter<MapElements, Map<String, String>> {

    @Override
    public MapElements marshal(Map<String, String> arg0) {
        MapElements elements = new MapElements();
        for (Map.Entry<String, String> property : arg0.entrySet()) {
            // Each key becomes the local part of a QName with no namespace.
            elements.getData().put(new QName(property.getKey()), property.getValue());
        }
        return elements;
    }

    @Override
    public Map<String, String> unmarshal(MapElements arg0) {
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<QName, String> entry : arg0.getData().entrySet()) {
            // QName.toString gives "{namespace}local" when a namespace is set and only the local
            // part otherwise, so keys written by marshal come back unchanged.
            map.put(entry.getKey().toString(), entry.getValue());
        }
        return map;
    }

}
