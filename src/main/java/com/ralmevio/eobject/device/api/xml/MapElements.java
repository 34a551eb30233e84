package com.ralmevio.eobject.device.api.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.namespace.QName;

/**
 * XML form of a string map: each entry is an attribute named by its key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MapElements {

    @XmlAnyAttribute
    private Map<QName, String> data = new HashMap<QName, String>();

    public Map<QName, String> getData() {
        return data;
    }
}
