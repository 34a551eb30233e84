package com.ralmevio.velnotia.device.internal.tools.formatter;

import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModel;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * <b>VolumeFormatter</b> responsible of volume formatting.
 * </p>
 */
public abstract class VolumeFormatter {
    private static final Logger LOGGER = LoggerFactory.getLogger(VolumeFormatter.class);

    /**
     * format a value into volume format. The number of decimals depends on the max volume.
     * 
     * @param value value to format
     * @param model the pipette required to adjust the value into a particular format
     * @return the formatted value
     */
    public static String format(final double value, final PipetteModel model) {
        LOGGER.info("formatting calibration volume {} for model {}", value, model);
        // One decimal fewer than calibration: two below 100, one below 1000, and whole units
        // otherwise. 999.99 with a volume of 500 gives "999.9".
        String format = "#";
        if (model.getVolume() < 100) {
            format = "#.00";
        } else if (model.getVolume() < 1000) {
            format = "#.0";
        }

        LOGGER.info("format for model {} is {}", model, format);

        // FLOOR never rounds up, so 1500.9 at volume 1000 gives "1500". Values below 1 lose the
        // leading zero: 0.75 gives ".75".
        DecimalFormat df = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        df.setRoundingMode(RoundingMode.FLOOR);
        return df.format(value);
    }
}
