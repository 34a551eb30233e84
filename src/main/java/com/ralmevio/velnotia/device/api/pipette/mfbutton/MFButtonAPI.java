/*
 * Declares the multifunction-button commands that a BLE pipette API offers on top of the close()
 * it gets from PipetteCommonAPI. These cover dates, service thresholds, usage and fall counters,
 * cycle durations, identity strings, battery and runtime figures, and three mode setters. Most
 * members come in get/set pairs whose setter takes the exact type the getter returns, so a value
 * read can be written back unchanged. The rest are read-only, except the mode setters, which have
 * no getter. Every device command declares DeviceAPIException; the listener setter declares none.
 */
package com.ralmevio.velnotia.device.api.pipette.mfbutton;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.mfbutton.CalibrationParameters;
import com.ralmevio.velnotia.device.api.model.mfbutton.MIXMode;
import com.ralmevio.velnotia.device.api.model.mfbutton.PIPETMode;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipetteVolumeUsingCounter;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingCounterForOneDay;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingCycleRepartitionPerMonth;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingTimeForOneDay;
import com.ralmevio.velnotia.device.api.model.mfbutton.REVERSEMode;
import com.ralmevio.velnotia.device.api.pipette.BLEPipetteEventListener;
import com.ralmevio.velnotia.device.api.pipette.PipetteCommonAPI;

import java.util.Date;
import java.util.List;

/**
 * Multifunction-button commands over BLE.
 */
public interface MFButtonAPI extends PipetteCommonAPI {

    /**
     * Returns every event as one List in a single call, with no index or date argument.
     */
    List<PipettingEvent> getPipettingEvents() throws DeviceAPIException;

    /**
     * BLEPipetmanAPI declares the same signature with the argument named calibrationIndex. A class
     * implementing both interfaces therefore serves both through one method.
     */
    CalibrationParameters getCalibrationParameters(int volume) throws DeviceAPIException;

    void setCalibrationParameters(CalibrationParameters parameters) throws DeviceAPIException;

    /**
     * The clock pair has the same types as BLEPipetmanAPI's, so a class implementing both
     * interfaces satisfies both with one pair of methods.
     */
    Date getCurrentDate() throws DeviceAPIException;

    void setCurrentDate(Date currentDate) throws DeviceAPIException;

    Date getLastServiceDate() throws DeviceAPIException;

    void setLastServiceDate(Date lastServiceDate) throws DeviceAPIException;

    Date getNextServiceDate() throws DeviceAPIException;

    void setNextServiceDate(Date nextServiceDate) throws DeviceAPIException;

    /**
     * The two threshold durations, the alert threshold and the calculation mode are plain ints;
     * the interface fixes no unit or range for them.
     */
    int getThresholdDurationForDateMode() throws DeviceAPIException;

    void setThresholdDurationForDateMode(int thresholdDurationForDateMode) throws DeviceAPIException;

    int getThresholdDurationForPipettingNumber() throws DeviceAPIException;

    void setThresholdDurationForPipettingNumber(int thresholdDurationForPipettingNumber) throws DeviceAPIException;

    int getAlertThresholdBeforeService() throws DeviceAPIException;

    void setAlertThresholdBeforeService(int alertThresholdBeforeService) throws DeviceAPIException;

    int getCalculModeOfServiceDate() throws DeviceAPIException;

    void setCalculModeOfServiceDate(int calculModeOfServiceDate) throws DeviceAPIException;

    /**
     * The interface version, both service times and the signal are read-only: no setter is
     * declared for any of them.
     */
    String getBLEInterfaceVersion() throws DeviceAPIException;

    int getTimeFromLastService() throws DeviceAPIException;

    int getEstimatedTimeToNextService() throws DeviceAPIException;

    int getPipettingSignal() throws DeviceAPIException;

    /**
     * The PIPET, MIX and REVERSE counters run in parallel triples (from first pipetting, from last
     * service, from next service), each an int get/set pair. Adding a counter for one mode usually
     * means adding it to all three.
     */
    int getPIPETCounterFromFirstPipetting() throws DeviceAPIException;

    void setPIPETCounterFromFirstPipetting(int pipetCounterFromFirstPipetting) throws DeviceAPIException;

    int getMIXCounterFromFirstPipetting() throws DeviceAPIException;

    void setMIXCounterFromFirstPipetting(int mixCounterFromFirstPipetting) throws DeviceAPIException;

    int getREVERSECounterFromFirstPipetting() throws DeviceAPIException;

    void setREVERSECounterFromFirstPipetting(int reverseCounterFromFirstPipetting) throws DeviceAPIException;

    /**
     * Two battery-change counters are declared, this one and getPIPETCounterFromLastBatteryChange
     * further down. Neither has a MIX or REVERSE variant.
     */
    int getPipettingCounterFromLastBatteryChange() throws DeviceAPIException;

    void setPipettingCounterFromLastBatteryChange(int pipettingCounterFromLastBatteryChange) throws DeviceAPIException;

    int getPIPETCounterFromLastService() throws DeviceAPIException;

    void setPIPETCounterFromLastService(int pipetCounterFromLastService) throws DeviceAPIException;

    int getMIXCounterFromLastService() throws DeviceAPIException;

    void setMIXCounterFromLastService(int mixCounterFromLastService) throws DeviceAPIException;

    int getREVERSECounterFromLastService() throws DeviceAPIException;

    void setREVERSECounterFromLastService(int reverseCounterFromLastService) throws DeviceAPIException;

    int getPIPETCounterFromNextService() throws DeviceAPIException;

    void setPIPETCounterFromNextService(int pipetCounterFromNextService) throws DeviceAPIException;

    int getMIXCounterFromNextService() throws DeviceAPIException;

    void setMIXCounterFromNextService(int mixCounterFromNextService) throws DeviceAPIException;

    int getREVERSECounterFromNextService() throws DeviceAPIException;

    void setREVERSECounterFromNextService(int reverseCounterFromNextService) throws DeviceAPIException;

    int getTipEjectionCounterFromFirstPipetting() throws DeviceAPIException;

    void setTipEjectionCounterFromFirstPipetting(int tipEjectionCounterFromFirstPipetting) throws DeviceAPIException;

    int getTipEjectionCounterFromLastService() throws DeviceAPIException;

    void setTipEjectionCounterFromLastService(int tipEjectionCounterFromLastService) throws DeviceAPIException;

    int getPIPETCounterFromLastBatteryChange() throws DeviceAPIException;

    void setPIPETCounterFromLastBatteryChange(int pipetCounterFromLastBatteryChange) throws DeviceAPIException;

    /**
     * The 12-month, 30-day and 24-hour counters and cycle durations each name their window in the
     * method. The per-date queries further down take a Date argument instead.
     */
    int getPipettingCounterForLast12Months() throws DeviceAPIException;

    void setPipettingCounterForLast12Months(int pipettingCounterForLast12Months) throws DeviceAPIException;

    int getPipettingCounterForLast30Days() throws DeviceAPIException;

    void setPipettingCounterForLast30Days(int pipettingCounterForLast30Days) throws DeviceAPIException;

    int getPipettingCounterForLast24Hours() throws DeviceAPIException;

    void setPipettingCounterForLast24Hours(int pipettingCounterForLast24Hours) throws DeviceAPIException;

    /**
     * FreeAPP, Trackman2 and BAT each have their own int get/set pair. Another such counter means
     * two new methods in every implementation.
     */
    int getPipettingCounterForFreeAPP() throws DeviceAPIException;

    void setPipettingCounterForFreeAPP(int pipettingCounterForFreeAPP) throws DeviceAPIException;

    int getPipettingCounterForTrackman2() throws DeviceAPIException;

    void setPipettingCounterForTrackman2(int pipettingCounterForTrackman2) throws DeviceAPIException;

    int getPipettingCounterForBAT() throws DeviceAPIException;

    void setPipettingCounterForBAT(int pipettingCounterForBAT) throws DeviceAPIException;

    int getPipettingCycleDurationForLast12Months() throws DeviceAPIException;

    void setPipettingCycleDurationForLast12Months(int pipettingCycleDurationForLast12Months) throws DeviceAPIException;

    int getPipettingCycleDurationForLast30Days() throws DeviceAPIException;

    void setPipettingCycleDurationForLast30Days(int pipettingCycleDurationForLast30Days) throws DeviceAPIException;

    int getPipettingCycleDurationForLast24Hours() throws DeviceAPIException;

    void setPipettingCycleDurationForLast24Hours(int pipettingCycleDurationForLast24Hours) throws DeviceAPIException;

    /**
     * These take a Date and return a model object rather than an int. The interface does not fix
     * which part of the Date picks the period.
     */
    PipettingCycleRepartitionPerMonth getPipettingCycleRepartitionPerMonth(Date date) throws DeviceAPIException;

    PipettingCounterForOneDay getPipettingCounterForOneDay(Date date) throws DeviceAPIException;

    PipettingTimeForOneDay getPipettingTimeForOneDay(Date date) throws DeviceAPIException;

    PipetteVolumeUsingCounter getPipetteVolumeUsingCounter() throws DeviceAPIException;

    /**
     * Fall data comes in four bands, LE50Cm, From50CmTo110Cm, From110CmTo150Cm and GT150Cm. Each
     * band has a writable int counter and a writable Date of its last fall, so a fifth band would
     * need four new methods.
     */
    int getFallCounterLE50Cm() throws DeviceAPIException;

    void setFallCounterLE50Cm(int fallCounterLE50Cm) throws DeviceAPIException;

    Date getLastFallDateLE50Cm() throws DeviceAPIException;

    void setLastFallDateLE50Cm(Date lastFallDateLE50Cm) throws DeviceAPIException;

    int getFallCounterFrom50CmTo110Cm() throws DeviceAPIException;

    void setFallCounterFrom50CmTo110Cm(int fallCounterFrom50CmTo110Cm) throws DeviceAPIException;

    Date getLastFallDateFrom50CmTo110Cm() throws DeviceAPIException;

    void setLastFallDateFrom50CmTo110Cm(Date lastFallDateFrom50CmTo110Cm) throws DeviceAPIException;

    int getFallCounterFrom110CmTo150Cm() throws DeviceAPIException;

    void setFallCounterFrom110CmTo150Cm(int fallCounterFrom110CmTo150Cm) throws DeviceAPIException;

    Date getLastFallDateFrom110CmTo150Cm() throws DeviceAPIException;

    void setLastFallDateFrom110CmTo150Cm(Date lastFallDateFrom110CmTo150Cm) throws DeviceAPIException;

    int getFallCounterGT150Cm() throws DeviceAPIException;

    void setFallCounterGT150Cm(int fallCounterGT150Cm) throws DeviceAPIException;

    Date getLastFallDateGT150Cm() throws DeviceAPIException;

    void setLastFallDateGT150Cm(Date lastFallDateGT150Cm) throws DeviceAPIException;

    /**
     * Serial number and model are Strings here, whereas USBPipetmanAPI returns its model as a
     * PipetteModel.
     */
    String getSerialNumber() throws DeviceAPIException;

    void setSerialNumber(String serialNumber) throws DeviceAPIException;

    String getPipetteModel() throws DeviceAPIException;

    void setPipetteModel(String model) throws DeviceAPIException;

    /**
     * The model type, manufacturer, application identifier, company name, BLE name and firmware
     * version have no setters. Of the identity values, only serial number, model and mounting date
     * can be written.
     */
    int getPipetteModelType() throws DeviceAPIException;

    String getManufacturer() throws DeviceAPIException;

    Date getMountingDate() throws DeviceAPIException;

    void setMountingDate(Date mountingDate) throws DeviceAPIException;

    int getApplicationIdentifier() throws DeviceAPIException;

    String getCompanyName() throws DeviceAPIException;

    String getBLEName() throws DeviceAPIException;

    String getFirmwareVersion() throws DeviceAPIException;

    Date getTransferWakeUpDate() throws DeviceAPIException;

    /**
     * Declared as Object, so callers must check or cast the runtime type themselves; a wrong cast
     * throws ClassCastException.
     */
    Object getForceSensorCalibrationData() throws DeviceAPIException;

    String getMessageAspirate() throws DeviceAPIException;

    String getMessageDispense() throws DeviceAPIException;

    /**
     * From here through getNumberOfHoursFromLastPowerOff, all battery and runtime figures are
     * read-only.
     */
    Date getBatteryDownDate() throws DeviceAPIException;

    int getEstimatedTimeToLowLevelBattery() throws DeviceAPIException;

    int getBatteryLevel() throws DeviceAPIException;

    int getNumberOfHoursFromManufacturing() throws DeviceAPIException;

    int getNumberOfHoursFromLastPowerOn() throws DeviceAPIException;

    int getNumberOfHoursFromLastPowerOff() throws DeviceAPIException;

    /**
     * The mode setters take the mfbutton types PIPETMode, REVERSEMode and MIXMode, not the
     * pipetman PipetMode, ReverseMode and MixMode.
     */
    void setPIPETMode(PIPETMode mode) throws DeviceAPIException;

    void setREVERSEMode(REVERSEMode mode) throws DeviceAPIException;

    void setMIXMode(MIXMode mode) throws DeviceAPIException;

    /**
     * BLEPipetmanAPI takes the same listener type, so one listener implementation can be given to
     * either API.
     */
    void setBLEPipetteEventListener(BLEPipetteEventListener listener);
}
