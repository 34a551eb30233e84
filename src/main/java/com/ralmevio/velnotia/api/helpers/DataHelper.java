/*
 * Formats and parses timestamps as UTC text and checks pipette data values before they are used.
 * Each formatter is built fresh on every call, so no SimpleDateFormat instance is shared between
 * threads.
 */
package com.ralmevio.velnotia.api.helpers;

import com.ralmevio.velnotia.device.internal.model.PipetteData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class DataHelper {
    private static String TAG = "DataHelper";

    /**
     * The trailing Z is a quoted literal, so text must end in the letter Z. The time is read as
     * UTC only because getDateFormatter sets the formatter's zone to UTC.
     */
    public static final String UTC_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Serves only as the source of its pattern. getDateEobjectFormatter copies that pattern into a
     * new formatter, so this shared instance is never used to parse.
     */
    private static final SimpleDateFormat DATE_EOBJECT_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * A new formatter, set to UTC, is created on every call before it is handed out.
     */
    private static SimpleDateFormat getDateFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat(UTC_DATEFORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
}

    /**
     * Unlike the UTC pattern, Z here is a zone field, so input carries a numeric offset such as
     * +0100 and is converted by that offset.
     */
    private static SimpleDateFormat getDateEobjectFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_EOBJECT_FORMATTER.toPattern());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    public static String getCurrentDate() {
        return getDateFormatter().format(new Date());
    }

    public static String formatDate(Date date) throws ParseException {

        return getDateFormatter().format(date);
    }

    public static Date parseDate(String date) throws ParseException {
        return getDateFormatter().parse(date);
    }

    public static Date parseEobjectDate(String date) throws ParseException {
        return getDateEobjectFormatter().parse(date);
    }


    /**
     * Throws a RuntimeException for null or empty values and for any PipetteData constant other
     * than the two handled. A LAST_SERVICE_DATE must parse with the UTC pattern. A SERIAL_NUMBER
     * may have at most eight characters, so a nine-character value is rejected.
     */
    public static void checkDataValue(PipetteData data, String value) {
        if (value==null || value.isEmpty()) {
            throw new RuntimeException("Data value " + value + " is empty");
        }

        switch (data) {
            case LAST_SERVICE_DATE:
                try {
                    getDateFormatter().parse(value);
                } catch (ParseException pe) {
                    throw new RuntimeException("Data value " + value + " does not match with expected format");
                }
                break;
            case SERIAL_NUMBER:
                if (value.length() > 8) {
                    throw new RuntimeException("Data value " + value + " does not match with expected format");
                }
                break;
            default:
                throw new RuntimeException("Data format not supported");
        }
    }
}
