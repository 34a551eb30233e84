/*
 * Converts java.util.Date to and from text for JAXB, using one pattern with milliseconds and a
 * numeric zone offset such as +0100.
 */
package com.ralmevio.eobject.device.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateAdapter extends XmlAdapter<String, Date> {
    @Override
    public String marshal(Date v) {
        return getDateFormat().format(v);
    }

    @Override
    public Date unmarshal(String v) throws ParseException {
        return getDateFormat().parse(v);
    }

    /**
     * A new instance is built on each call because SimpleDateFormat is not thread-safe.
     */
    private SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }
}
