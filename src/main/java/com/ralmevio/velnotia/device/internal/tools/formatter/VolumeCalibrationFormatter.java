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
 * <b>VolumeCalibrationFormatter</b> responsible of volume calibration formatting.
 * </p>
 */
public abstract class VolumeCalibrationFormatter {
    private static final Logger LOGGER = LoggerFactory.getLogger(VolumeCalibrationFormatter.class);

    /**
     * format a value into volume calibration format. The number of decimals depends on the max volume.
     * 
     * @param value value to format
     * @param model the pipette required to adjust the value into a particular format
     * @return the formatted value
     */
    public static String format(final double value, final PipetteModel model) {
        LOGGER.info("formatting calibration volume {} for model {}", value, model);
        // A volume below 100 gives three decimals, below 1000 two, and otherwise one. For example,
        // 12.3456 with a model volume of 20 gives "12.345".
        String format = "#.0";
        if (model.getVolume() < 100) {
            format = "#.000";
        } else if (model.getVolume() < 1000) {
            format = "#.00";
        }

        LOGGER.info("format for model {} is {}", model, format);

        // English symbols keep '.' as the decimal separator whatever the default locale. FLOOR
        // rounds downward, so -1.2345 gives "-1.235". "#" drops a leading zero, so 0.25 gives
        // ".25".
        DecimalFormat df = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        df.setRoundingMode(RoundingMode.FLOOR);
        return df.format(value);
    }
}
