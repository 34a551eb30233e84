/*
 * Maps CalibrationParameters to and from a 31-element positional array, as exchanged with the
 * pipette. fromValues parses each element's toString; toValues emits the same positions in the
 * same order, so the two methods must change together. Dates travel as whole seconds since the
 * epoch and are stored as milliseconds.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.model.mfbutton.CalibrationParameters;

import java.util.Date;

public class CalibrationParametersBuilder {

  /**
   * Requires at least 31 non-null elements. A bad number raises NumberFormatException and a short
   * array raises ArrayIndexOutOfBoundsException, neither of which is caught here.
   */
  public static CalibrationParameters fromValues(Object[] pValues) {
    CalibrationParameters c = new CalibrationParameters();
    // Numeric fields are trimmed and then stripped of every character above 0x7F, so a stray
    // non-ASCII byte next to "12" still parses as 12.
    c.setCalibrationNumber(Integer.parseInt(pValues[0].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    // Text fields are only trimmed and keep any non-ASCII characters.
    c.setPipetteModel(pValues[1].toString().trim());
    c.setSerialNumber(pValues[2].toString().trim().replaceAll("[^\\x00-\\x7F]", ""));
    c.setTipsType(pValues[3].toString().trim());
    c.setBalanceSerialNumber(pValues[4].toString().trim());
    // Only this date also strips the characters - + . ^ : and comma, so "1,700,000,000" becomes
    // 1700000000 seconds, then multiplied by 1000 to get milliseconds.
    c.setCalibrationBalanceNextDate(new Date(
    Long.parseLong(pValues[5].toString().trim().replaceAll("[^\\x00-\\x7F]", "")
    .replaceAll("[-+.^:,]","")) * 1000));
    c.setBalanceResolution(Double.parseDouble(pValues[6].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setTemperatureSensorSerialNumber(pValues[7].toString().trim());
    // The remaining dates strip only non-ASCII characters, so any separator in them causes a
    // NumberFormatException.
    c.setCalibrationTemperatureSensorNextDate(
        new Date(Long.parseLong(pValues[8].toString().trim().replaceAll("[^\\x00-\\x7F]", "")) * 1000));
    c.setHygrometricSensorSerialNumber(pValues[9].toString().trim());
    c.setCalibrationHygrometricSensorNextDate(
        new Date(Long.parseLong(pValues[10].toString().trim().replaceAll("[^\\x00-\\x7F]", "")) * 1000));
    c.setBarometricSensorSerialNumber(pValues[11].toString().trim());
    c.setCalibrationBarometricSensorNextDate(
        new Date(Long.parseLong(pValues[12].toString().trim().replaceAll("[^\\x00-\\x7F]", "")) * 1000));
    c.setWaterSensorSerialNumber(pValues[13].toString().trim());
    c.setCalibrationWaterSensorNextDate(
        new Date(Long.parseLong(pValues[14].toString().trim().replaceAll("[^\\x00-\\x7F]", "")) * 1000));
    c.setFactorZCorrection(Double.parseDouble(pValues[15].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setEvaporationCorrection(Double.parseDouble(pValues[16].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setAirTemperature(Double.parseDouble(pValues[17].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    // Pressure and humidity are parsed as int, so a value with a decimal point fails here.
    c.setBarometricPressure(Integer.parseInt(pValues[18].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setRelativeHumidity(Integer.parseInt(pValues[19].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setControlDate(new Date(Long.parseLong(pValues[20].toString().trim().replaceAll("[^\\x00-\\x7F]", "")) * 1000));
    c.setControllerName(pValues[21].toString().trim());
    c.setMeanAt10Percent(Double.parseDouble(pValues[22].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setSystematicErrorAt10Percent(Double.parseDouble(pValues[23].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setRandomErrorAt10Percent(Double.parseDouble(pValues[24].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setMeanAt50Percent(Double.parseDouble(pValues[25].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setSystematicErrorAt50Percent(Double.parseDouble(pValues[26].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setRandomErrorAt50Percent(Double.parseDouble(pValues[27].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setMeanNominal(Double.parseDouble(pValues[28].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setSystematicErrorNominal(Double.parseDouble(pValues[29].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    c.setRandomErrorNominal(Double.parseDouble(pValues[30].toString().trim().replaceAll("[^\\x00-\\x7F]", "")));
    return c;
  }

  /**
   * Dividing getTime() by 1000 drops the milliseconds, so a round trip through fromValues loses
   * sub-second precision. Every date getter must be non-null, or this throws NullPointerException.
   */
  public static Object[] toValues(CalibrationParameters pCalibrationParameters) {
    // Values are returned as boxed numbers and strings, unformatted; fromValues reads them back
    // through toString.
    return new Object[]{
        pCalibrationParameters.getCalibrationNumber(),
        pCalibrationParameters.getPipetteModel(),
        pCalibrationParameters.getSerialNumber(),
        pCalibrationParameters.getTipsType(),
        pCalibrationParameters.getBalanceSerialNumber(),
        pCalibrationParameters.getCalibrationBalanceNextDate().getTime() / 1000,
        pCalibrationParameters.getBalanceResolution(),
        pCalibrationParameters.getTemperatureSensorSerialNumber(),
        pCalibrationParameters.getCalibrationTemperatureSensorNextDate().getTime() / 1000,
        pCalibrationParameters.getHygrometricSensorSerialNumber(),
        pCalibrationParameters.getCalibrationHygrometricSensorNextDate().getTime() / 1000,
        pCalibrationParameters.getBarometricSensorSerialNumber(),
        pCalibrationParameters.getCalibrationBarometricSensorNextDate().getTime() / 1000,
        pCalibrationParameters.getWaterSensorSerialNumber(),
        pCalibrationParameters.getCalibrationWaterSensorNextDate().getTime() / 1000,
        pCalibrationParameters.getFactorZCorrection(),
        pCalibrationParameters.getEvaporationCorrection(),
        pCalibrationParameters.getAirTemperature(),
        pCalibrationParameters.getBarometricPressure(),
        pCalibrationParameters.getRelativeHumidity(),
        pCalibrationParameters.getControlDate().getTime() / 1000,
        pCalibrationParameters.getControllerName(),
        pCalibrationParameters.getMeanAt10Percent(),
        pCalibrationParameters.getSystematicErrorAt10Percent(),
        pCalibrationParameters.getRandomErrorAt10Percent(),
        pCalibrationParameters.getMeanAt50Percent(),
        pCalibrationParameters.getSystematicErrorAt50Percent(),
        pCalibrationParameters.getRandomErrorAt50Percent(),
        pCalibrationParameters.getMeanNominal(),
        pCalibrationParameters.getSystematicErrorNominal(),
        pCalibrationParameters.getRandomErrorNominal()
    };
  }
}
