/*
 * Carries one calibration record of a pipette. It holds the pipette and its tips, the balance and
 * sensors used with their next calibration dates, the ambient conditions and correction factors,
 * and the measured mean, systematic error and random error at 10%, 50% and nominal volume.
 * Lombok's @Data generates the accessors, equals, hashCode and toString over all 31 fields.
 */
package com.ralmevio.velnotia.device.api.model.mfbutton;

import java.util.Date;

import lombok.Data;

/**
 * Calibration record of a pipette, in the order of the 31 values the pipette exchanges.
 */
@Data
public class CalibrationParameters {

    /**
     * Field order follows the order of the 31 exchanged values, so keep it when adding or moving a
     * field.
     */
    private int calibrationNumber;
    private String pipetteModel;
    private String serialNumber;
    private String tipsType;
    private String balanceSerialNumber;
    /**
     * Date fields are mutable java.util.Date objects, and the Lombok getters hand back the stored
     * instance itself.
     */
    private Date calibrationBalanceNextDate;
    private double balanceResolution;
    private String temperatureSensorSerialNumber;
    private Date calibrationTemperatureSensorNextDate;
    private String hygrometricSensorSerialNumber;
    private Date calibrationHygrometricSensorNextDate;
    private String barometricSensorSerialNumber;
    private Date calibrationBarometricSensorNextDate;
    private String waterSensorSerialNumber;
    private Date calibrationWaterSensorNextDate;
    private double factorZCorrection;
    private double evaporationCorrection;
    private double airTemperature;
    private int barometricPressure;
    private int relativeHumidity;
    private Date controlDate;
    private String controllerName;
    private double meanAt10Percent;
    private double systematicErrorAt10Percent;
    private double randomErrorAt10Percent;
    private double meanAt50Percent;
    private double systematicErrorAt50Percent;
    private double randomErrorAt50Percent;
    private double meanNominal;
    private double systematicErrorNominal;
    private double randomErrorNominal;
}
