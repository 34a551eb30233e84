package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.RecordAdjustmentLog;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * <b>RecordAdjustmentLogBuilder</b> responsible of building a RecordAdjustmentLog from a string.
 * </p>
 */
public abstract class RecordAdjustmentLogBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecordAdjustmentLogBuilder.class);

    /**
     * Fields {1} to {7} are captured as strings and parsed below. {0}, the log index, is read but
     * not used.
     */
    private static final MessageFormat FORMAT = new MessageFormat("L{0}={1},{2},{3},{4},{5},{6},{7}");

    /**
     * fromString: build the RecordAdjustmentLog from a string which contains data like "L1=100,-1.111,500,-2.222,900,-3.333,5".
     * 
     * @param logString --> data associated to adjustment log
     * @return a RecordAdjustmentLog, or null if the string holds no log
     * @throws DeviceAPIException thrown if the string cannot be parsed
     */
    public static RecordAdjustmentLog fromString(final String logString) throws DeviceAPIException {
        LOGGER.info("building a log from {}", logString);

        // A string without '=' means no log and yields null instead of an exception. A null string
        // throws NullPointerException here, before the try.
        if (!logString.contains("=")) {
            LOGGER.info("log is null");
            return null;
        }

        try {
            // The string needs the literal "L" prefix and all seven commas.
            // "L1=100,-1.111,500,-2.222,900,-3.333,5" gives points 100, 500, 900, errors -1.111,
            // -2.222, -3.333 and wait 5.
            Object[] logArray = FORMAT.parse(logString);

            int calPoint1 = Integer.parseInt(logArray[1].toString().trim());
            double error1 = Double.parseDouble(logArray[2].toString().trim());

            int calPoint2 = Integer.parseInt(logArray[3].toString().trim());
            double error2 = Double.parseDouble(logArray[4].toString().trim());

            int calPoint3 = Integer.parseInt(logArray[5].toString().trim());
            double error3 = Double.parseDouble(logArray[6].toString().trim());

            int wait = Integer.parseInt(logArray[7].toString().trim());

            return new RecordAdjustmentLog(calPoint1, error1, calPoint2, error2, calPoint3, error3, wait);
        } catch (Throwable e) {
            throw new DeviceAPIException(String.format("(%s) is an invalid record adjustment log", logString));
        }
    }
}
