/*
 * Maps each MFButtonAPI call onto one typed device access: a PipetteData key paired with one of
 * the inherited read or write helpers for ints, Strings, Dates or raw bytes. Structured values
 * pass through builder classes: calibration parameters in both directions, and per-month or
 * per-day histories decoded from byte answers. Pipetting events are the one repeated exchange. The
 * same key is read again and again, one event per answer, until an empty answer arrives. Mode
 * setters bundle several values into one command. Date-keyed history queries send the date as
 * whole seconds. The class keeps no state between calls, so callers need no particular order.
 */
package com.ralmevio.velnotia.device.internal.pipette.mfbutton.impl;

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
import com.ralmevio.velnotia.device.api.pipette.mfbutton.MFButtonAPI;
import com.ralmevio.velnotia.device.internal.model.PipetteData;
import com.ralmevio.velnotia.device.internal.pipette.impl.AbstractPipetteCommonAPI;
import com.ralmevio.velnotia.device.internal.tools.builder.CalibrationParametersBuilder;
import com.ralmevio.velnotia.device.internal.tools.builder.PipetteVolumeUsingCounterBuilder;
import com.ralmevio.velnotia.device.internal.tools.builder.PipettingCounterForOneDayBuilder;
import com.ralmevio.velnotia.device.internal.tools.builder.PipettingCycleRepartitionPerMonthBuilder;
import com.ralmevio.velnotia.device.internal.tools.builder.PipettingTimeForOneDayBuilder;
import com.ralmevio.velnotia.device.internal.tools.helper.PipettingEventHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Declared abstract and with no fields of its own, so instances come only from concrete
 * subclasses. Every method here is a single delegation except event reading and the three mode
 * setters. Any DeviceAPIException raised by the inherited helpers reaches the caller unchanged.
 */
public abstract class AbstractMFButtonAPI extends AbstractPipetteCommonAPI implements MFButtonAPI {

    /**
     * Events come back in the order the device hands them out, one per read of the
     * PIPETTING_EVENTS key. An empty first answer yields an empty list rather than null.
     */
    @Override
    public List<PipettingEvent> getPipettingEvents() throws DeviceAPIException {

        List<PipettingEvent> pipettingEvents = new ArrayList<>();
        // The same key is reused for every read. Progress through the event sequence therefore
        // depends on the device answering each repeated request with the next event; no offset or
        // index is kept here.
        PipetteData data = PipetteData.PIPETTING_EVENTS;
        // The first read happens before the loop so the length test has a value. If this read
        // throws, the method ends with no list at all.
        byte[] bytes = readBytes(data);

        // events are read one by one until the device returns an empty answer
        while (bytes.length > 0) {
            // Each answer is wrapped in its own stream, so one extractEvent call sees exactly one
            // answer's bytes. Any bytes the helper leaves unread are dropped along with that
            // stream.
            try {
                pipettingEvents.add(
                        PipettingEventHelper.extractEvent(new ByteArrayInputStream(bytes)));
            }
            catch (IOException e) {
                // Only the IOException's message is copied into the new exception. Events already
                // collected are lost because the list is never returned. For example, if the third
                // answer fails to parse, the caller gets the exception and neither of the first
                // two events.
                throw new DeviceAPIException(
                        String.format("reading pipetting events failed : %s", e.getMessage()));
            }

            // Re-reading at the end of the body is what lets the loop stop on the first
            // zero-length answer. Without it the same bytes would be parsed on every pass.
            bytes = readBytes(data);
        }

        return pipettingEvents;
    }

    /**
     * The volume is sent as an extra argument of the read, so calibration parameters are fetched
     * per volume. CalibrationParametersBuilder turns the returned values into the model object.
     */
    @Override
    public CalibrationParameters getCalibrationParameters(int volume) throws DeviceAPIException {
        return CalibrationParametersBuilder.fromValues(
                readCommand(PipetteData.CALIBRATION_PARAMETERS, volume));
    }

    /**
     * CalibrationParametersBuilder.toValues flattens the object into the values that writeCommand
     * sends under the same key used for reading. The write carries no separate volume argument,
     * unlike the read, so any volume must travel inside those values.
     */
    @Override
    public void setCalibrationParameters(CalibrationParameters parameters)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.CALIBRATION_PARAMETERS, CalibrationParametersBuilder.toValues(parameters));
    }

    /**
     * Each date accessor pairs readDate and writeDate on one key. How a Date is encoded on the
     * wire is decided entirely by those inherited helpers, not here.
     */
    @Override
    public Date getCurrentDate() throws DeviceAPIException {
        return readDate(PipetteData.CURRENT_DATE);
    }

    @Override
    public void setCurrentDate(Date currentDate) throws DeviceAPIException {
        writeDate(PipetteData.CURRENT_DATE, currentDate);
    }

    @Override
    public Date getLastServiceDate() throws DeviceAPIException {
        return readDate(PipetteData.LAST_SERVICE_DATE);
    }

    @Override
    public void setLastServiceDate(Date lastServiceDate) throws DeviceAPIException {
        writeDate(PipetteData.LAST_SERVICE_DATE, lastServiceDate);
    }

    @Override
    public Date getNextServiceDate() throws DeviceAPIException {
        return readDate(PipetteData.NEXT_SERVICE_DATE);
    }

    @Override
    public void setNextServiceDate(Date nextServiceDate) throws DeviceAPIException {
        writeDate(PipetteData.NEXT_SERVICE_DATE, nextServiceDate);
    }

    /**
     * The threshold, mode and counter setters write a plain int under the same key their getter
     * reads, so a value written and then read back goes through one device field. This class does
     * no range check; any limit is left to writeCommand or the device.
     */
    @Override
    public int getThresholdDurationForDateMode() throws DeviceAPIException {
        return readInt(PipetteData.THRESHOLD_DURATION_FOR_DATE_MODE);
    }

    @Override
    public void setThresholdDurationForDateMode(int thresholdDurationForDateMode)
            throws DeviceAPIException {
        writeCommand(PipetteData.THRESHOLD_DURATION_FOR_DATE_MODE, thresholdDurationForDateMode);
    }

    @Override
    public int getThresholdDurationForPipettingNumber() throws DeviceAPIException {
        return readInt(PipetteData.THRESHOLD_DURATION_FOR_PIPETTING_NUMBER);
    }

    @Override
    public void setThresholdDurationForPipettingNumber(int thresholdDurationForPipettingNumber)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.THRESHOLD_DURATION_FOR_PIPETTING_NUMBER,
                thresholdDurationForPipettingNumber);
    }

    @Override
    public int getAlertThresholdBeforeService() throws DeviceAPIException {
        return readInt(PipetteData.ALERT_THRESHOLD_BEFORE_SERVICE);
    }

    @Override
    public void setAlertThresholdBeforeService(int alertThresholdBeforeService)
            throws DeviceAPIException {
        writeCommand(PipetteData.ALERT_THRESHOLD_BEFORE_SERVICE, alertThresholdBeforeService);
    }

    /**
     * The service-date computation mode is exchanged as a raw int, and this class defines no named
     * constants for its values.
     */
    @Override
    public int getCalculModeOfServiceDate() throws DeviceAPIException {
        return readInt(PipetteData.CALCUL_MODE_SERVICE_DATE);
    }

    @Override
    public void setCalculModeOfServiceDate(int calculModeOfServiceDate) throws DeviceAPIException {
        writeCommand(PipetteData.CALCUL_MODE_SERVICE_DATE, calculModeOfServiceDate);
    }

    /**
     * Read-only, with no matching setter. The same holds for the elapsed-time, signal, model type,
     * manufacturer, name, version and battery getters further down.
     */
    @Override
    public String getBLEInterfaceVersion() throws DeviceAPIException {
        return readString(PipetteData.BLE_INTERFACE_VERSION);
    }

    /**
     * Both service-time getters only read. Their units come from the device and are not converted
     * here.
     */
    @Override
    public int getTimeFromLastService() throws DeviceAPIException {
        return readInt(PipetteData.TIME_FROM_LAST_SERVICE);
    }

    @Override
    public int getEstimatedTimeToNextService() throws DeviceAPIException {
        return readInt(PipetteData.ESTIMATED_TIME_TO_NEXT_SERVICE);
    }

    @Override
    public int getPipettingSignal() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_SIGNAL);
    }

    /**
     * The PIPET, MIX and REVERSE counters share one shape. There are counts from first pipetting,
     * from last service and from next service, each with a getter and setter on its own key.
     * Adding a counter means adding a PipetteData key and one such pair.
     */
    @Override
    public int getPIPETCounterFromFirstPipetting() throws DeviceAPIException {
        return readInt(PipetteData.PIPET_COUNTER_FROM_FIRST_PIPETTING);
    }

    @Override
    public void setPIPETCounterFromFirstPipetting(int pipetCounterFromFirstPipetting)
            throws DeviceAPIException {
        writeCommand(PipetteData.PIPET_COUNTER_FROM_FIRST_PIPETTING, pipetCounterFromFirstPipetting);
    }

    @Override
    public int getMIXCounterFromFirstPipetting() throws DeviceAPIException {
        return readInt(PipetteData.MIX_COUNTER_FROM_FIRST_PIPETTING);
    }

    @Override
    public void setMIXCounterFromFirstPipetting(int mixCounterFromFirstPipetting)
            throws DeviceAPIException {
        writeCommand(PipetteData.MIX_COUNTER_FROM_FIRST_PIPETTING, mixCounterFromFirstPipetting);
    }

    @Override
    public int getREVERSECounterFromFirstPipetting() throws DeviceAPIException {
        return readInt(PipetteData.REVERSE_COUNTER_FROM_FIRST_PIPETTING);
    }

    @Override
    public void setREVERSECounterFromFirstPipetting(int reverseCounterFromFirstPipetting)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.REVERSE_COUNTER_FROM_FIRST_PIPETTING, reverseCounterFromFirstPipetting);
    }

    /**
     * This counter is distinct from the PIPET counter since last battery change further down. The
     * two use different PipetteData keys, so each setter writes only its own key.
     */
    @Override
    public int getPipettingCounterFromLastBatteryChange() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_COUNTER_FROM_LAST_BATTERY_CHANGE);
    }

    @Override
    public void setPipettingCounterFromLastBatteryChange(int pipettingCounterFromLastBatteryChange)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.PIPETTING_COUNTER_FROM_LAST_BATTERY_CHANGE,
                pipettingCounterFromLastBatteryChange);
    }

    @Override
    public int getPIPETCounterFromLastService() throws DeviceAPIException {
        return readInt(PipetteData.PIPET_COUNTER_FROM_LAST_SERVICE);
    }

    @Override
    public void setPIPETCounterFromLastService(int pipetCounterFromLastService)
            throws DeviceAPIException {
        writeCommand(PipetteData.PIPET_COUNTER_FROM_LAST_SERVICE, pipetCounterFromLastService);
    }

    @Override
    public int getMIXCounterFromLastService() throws DeviceAPIException {
        return readInt(PipetteData.MIX_COUNTER_FROM_LAST_SERVICE);
    }

    @Override
    public void setMIXCounterFromLastService(int mixCounterFromLastService)
            throws DeviceAPIException {
        writeCommand(PipetteData.MIX_COUNTER_FROM_LAST_SERVICE, mixCounterFromLastService);
    }

    @Override
    public int getREVERSECounterFromLastService() throws DeviceAPIException {
        return readInt(PipetteData.REVERSE_COUNTER_FROM_LAST_SERVICE);
    }

    @Override
    public void setREVERSECounterFromLastService(int reverseCounterFromLastService)
            throws DeviceAPIException {
        writeCommand(PipetteData.REVERSE_COUNTER_FROM_LAST_SERVICE, reverseCounterFromLastService);
    }

    @Override
    public int getPIPETCounterFromNextService() throws DeviceAPIException {
        return readInt(PipetteData.PIPET_COUNTER_FROM_NEXT_SERVICE);
    }

    @Override
    public void setPIPETCounterFromNextService(int pipetCounterFromNextService)
            throws DeviceAPIException {
        writeCommand(PipetteData.PIPET_COUNTER_FROM_NEXT_SERVICE, pipetCounterFromNextService);
    }

    @Override
    public int getMIXCounterFromNextService() throws DeviceAPIException {
        return readInt(PipetteData.MIX_COUNTER_FROM_NEXT_SERVICE);
    }

    @Override
    public void setMIXCounterFromNextService(int mixCounterFromNextService)
            throws DeviceAPIException {
        writeCommand(PipetteData.MIX_COUNTER_FROM_NEXT_SERVICE, mixCounterFromNextService);
    }

    @Override
    public int getREVERSECounterFromNextService() throws DeviceAPIException {
        return readInt(PipetteData.REVERSE_COUNTER_FROM_NEXT_SERVICE);
    }

    @Override
    public void setREVERSECounterFromNextService(int reverseCounterFromNextService)
            throws DeviceAPIException {
        writeCommand(PipetteData.REVERSE_COUNTER_FROM_NEXT_SERVICE, reverseCounterFromNextService);
    }

    @Override
    public int getTipEjectionCounterFromFirstPipetting() throws DeviceAPIException {
        return readInt(PipetteData.TIP_EJECTION_COUNTER_FROM_FIRST_PIPETING);
    }

    @Override
    public void setTipEjectionCounterFromFirstPipetting(int tipEjectionCounterFromFirstPipetting)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.TIP_EJECTION_COUNTER_FROM_FIRST_PIPETING,
                tipEjectionCounterFromFirstPipetting);
    }

    @Override
    public int getTipEjectionCounterFromLastService() throws DeviceAPIException {
        return readInt(PipetteData.TIP_EJECTION_COUNTER_FROM_LAST_SERVICE);
    }

    @Override
    public void setTipEjectionCounterFromLastService(int tipEjectionCounterFromLastService)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.TIP_EJECTION_COUNTER_FROM_LAST_SERVICE, tipEjectionCounterFromLastService);
    }

    @Override
    public int getPIPETCounterFromLastBatteryChange() throws DeviceAPIException {
        return readInt(PipetteData.PIPET_COUNTER_FROM_LAST_BATTERY_CHANGE);
    }

    @Override
    public void setPIPETCounterFromLastBatteryChange(int pipetCounterFromLastBatteryChange)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.PIPET_COUNTER_FROM_LAST_BATTERY_CHANGE, pipetCounterFromLastBatteryChange);
    }

    /**
     * The 12-month, 30-day and 24-hour counters are stored under separate keys. This class neither
     * derives one from another nor keeps them consistent, so writing one window leaves the others
     * as the device holds them.
     */
    @Override
    public int getPipettingCounterForLast12Months() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_COUNTER_FOR_LAST_12_MONTHS);
    }

    @Override
    public void setPipettingCounterForLast12Months(int pipettingCounterForLast12Months)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.PIPETTING_COUNTER_FOR_LAST_12_MONTHS, pipettingCounterForLast12Months);
    }

    @Override
    public int getPipettingCounterForLast30Days() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_COUNTER_FOR_LAST_30_DAYS);
    }

    @Override
    public void setPipettingCounterForLast30Days(int pipettingCounterForLast30Days)
            throws DeviceAPIException {
        writeCommand(PipetteData.PIPETTING_COUNTER_FOR_LAST_30_DAYS, pipettingCounterForLast30Days);
    }

    @Override
    public int getPipettingCounterForLast24Hours() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_COUNTER_FOR_LAST_24_HOURS);
    }

    @Override
    public void setPipettingCounterForLast24Hours(int pipettingCounterForLast24Hours)
            throws DeviceAPIException {
        writeCommand(PipetteData.PIPETTING_COUNTER_FOR_LAST_24_HOURS, pipettingCounterForLast24Hours);
    }

    /**
     * Each of these counters is a separate key with its own getter and setter; nothing here sums
     * or compares them.
     */
    @Override
    public int getPipettingCounterForFreeAPP() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_COUNTER_FOR_FREE_APP);
    }

    @Override
    public void setPipettingCounterForFreeAPP(int pipettingCounterForFreeAPP)
            throws DeviceAPIException {
        writeCommand(PipetteData.PIPETTING_COUNTER_FOR_FREE_APP, pipettingCounterForFreeAPP);
    }

    @Override
    public int getPipettingCounterForTrackman2() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_COUNTER_FOR_TRACKMAN2);
    }

    @Override
    public void setPipettingCounterForTrackman2(int pipettingCounterForTrackman2)
            throws DeviceAPIException {
        writeCommand(PipetteData.PIPETTING_COUNTER_FOR_TRACKMAN2, pipettingCounterForTrackman2);
    }

    @Override
    public int getPipettingCounterForBAT() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_COUNTER_FOR_BAT);
    }

    @Override
    public void setPipettingCounterForBAT(int pipettingCounterForBAT) throws DeviceAPIException {
        writeCommand(PipetteData.PIPETTING_COUNTER_FOR_BAT, pipettingCounterForBAT);
    }

    /**
     * Cycle durations are ints read and written as they are, with no unit conversion or scaling in
     * this class.
     */
    @Override
    public int getPipettingCycleDurationForLast12Months() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_CYCLE_DURATION_FOR_LAST_12_MONTHS);
    }

    @Override
    public void setPipettingCycleDurationForLast12Months(int pipettingCycleDurationForLast12Months)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.PIPETTING_CYCLE_DURATION_FOR_LAST_12_MONTHS,
                pipettingCycleDurationForLast12Months);
    }

    @Override
    public int getPipettingCycleDurationForLast30Days() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_CYCLE_DURATION_FOR_LAST_30_DAYS);
    }

    @Override
    public void setPipettingCycleDurationForLast30Days(int pipettingCycleDurationForLast30Days)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.PIPETTING_CYCLE_DURATION_FOR_LAST_30_DAYS,
                pipettingCycleDurationForLast30Days);
    }

    @Override
    public int getPipettingCycleDurationForLast24Hours() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTING_CYCLE_DURATION_FOR_LAST_24_HOURS);
    }

    @Override
    public void setPipettingCycleDurationForLast24Hours(int pipettingCycleDurationForLast24Hours)
            throws DeviceAPIException {
        writeCommand(
                PipetteData.PIPETTING_CYCLE_DURATION_FOR_LAST_24_HOURS,
                pipettingCycleDurationForLast24Hours);
    }

    /**
     * The Date is sent as whole seconds since the epoch. getTime() gives milliseconds and integer
     * division truncates toward zero, so 1,700,000,000,999 ms becomes 1,700,000,000 s and the
     * sub-second part is lost. A null date throws NullPointerException before the device is
     * contacted. The raw answer is decoded by PipettingCycleRepartitionPerMonthBuilder.
     */
    @Override
    public PipettingCycleRepartitionPerMonth getPipettingCycleRepartitionPerMonth(Date date)
            throws DeviceAPIException {
        return PipettingCycleRepartitionPerMonthBuilder.fromBytes(
                readBytes(PipetteData.PIPETTING_CYCLE_REPARTITION_PER_MONTH, date.getTime() / 1000));
    }

    /**
     * Uses the same seconds conversion as the monthly query, so two Dates within the same second
     * produce identical requests. The byte answer is decoded by PipettingCounterForOneDayBuilder.
     */
    @Override
    public PipettingCounterForOneDay getPipettingCounterForOneDay(Date date) throws DeviceAPIException {
        return PipettingCounterForOneDayBuilder.fromBytes(
                readBytes(PipetteData.PIPETTING_COUNTER_FOR_ONE_DAY, date.getTime() / 1000));
    }

    /**
     * Same request shape as the per-day counter query, but on a different key and decoder. Counter
     * and time figures for one date therefore come from two separate device reads.
     */
    @Override
    public PipettingTimeForOneDay getPipettingTimeForOneDay(Date date) throws DeviceAPIException {
        return PipettingTimeForOneDayBuilder.fromBytes(
                readBytes(PipetteData.PIPETTING_TIME_FOR_ONE_DAY, date.getTime() / 1000));
    }

    /**
     * Takes no date argument, unlike the three queries above. The whole byte answer of a single
     * read goes to PipetteVolumeUsingCounterBuilder.
     */
    @Override
    public PipetteVolumeUsingCounter getPipetteVolumeUsingCounter() throws DeviceAPIException {
        return PipetteVolumeUsingCounterBuilder.fromBytes(
                readBytes(PipetteData.PIPETTE_VOLUME_USING_COUNTER));
    }

    /**
     * Falls are tracked in four height bands, each with a counter and a last-fall date under their
     * own keys. Writing a counter here does not touch the matching date, so keeping count and date
     * in step is left to the caller or the device.
     */
    @Override
    public int getFallCounterLE50Cm() throws DeviceAPIException {
        return readInt(PipetteData.FALL_COUNTER_LE_50_CM);
    }

    @Override
    public void setFallCounterLE50Cm(int fallCounterLE50Cm) throws DeviceAPIException {
        writeCommand(PipetteData.FALL_COUNTER_LE_50_CM, fallCounterLE50Cm);
    }

    @Override
    public Date getLastFallDateLE50Cm() throws DeviceAPIException {
        return readDate(PipetteData.LAST_FALL_DATE_LE_50_CM);
    }

    @Override
    public void setLastFallDateLE50Cm(Date lastFallDateLE50Cm) throws DeviceAPIException {
        writeDate(PipetteData.LAST_FALL_DATE_LE_50_CM, lastFallDateLE50Cm);
    }

    @Override
    public int getFallCounterFrom50CmTo110Cm() throws DeviceAPIException {
        return readInt(PipetteData.FALL_COUNTER_FROM_50_CM_TO_110_CM);
    }

    @Override
    public void setFallCounterFrom50CmTo110Cm(int fallCounterFrom50CmTo110Cm)
            throws DeviceAPIException {
        writeCommand(PipetteData.FALL_COUNTER_FROM_50_CM_TO_110_CM, fallCounterFrom50CmTo110Cm);
    }

    @Override
    public Date getLastFallDateFrom50CmTo110Cm() throws DeviceAPIException {
        return readDate(PipetteData.LAST_FALL_DATE_FROM_50_CM_TO_110_CM);
    }

    @Override
    public void setLastFallDateFrom50CmTo110Cm(Date lastFallDateFrom50CmTo110Cm)
            throws DeviceAPIException {
        writeDate(PipetteData.LAST_FALL_DATE_FROM_50_CM_TO_110_CM, lastFallDateFrom50CmTo110Cm);
    }

    @Override
    public int getFallCounterFrom110CmTo150Cm() throws DeviceAPIException {
        return readInt(PipetteData.FALL_COUNTER_FROM_110_CM_TO_150_CM);
    }

    @Override
    public void setFallCounterFrom110CmTo150Cm(int fallCounterFrom110CmTo150Cm)
            throws DeviceAPIException {
        writeCommand(PipetteData.FALL_COUNTER_FROM_110_CM_TO_150_CM, fallCounterFrom110CmTo150Cm);
    }

    @Override
    public Date getLastFallDateFrom110CmTo150Cm() throws DeviceAPIException {
        return readDate(PipetteData.LAST_FALL_DATE_FROM_110_CM_TO_150_CM);
    }

    @Override
    public void setLastFallDateFrom110CmTo150Cm(Date lastFallDateFrom110CmTo150Cm)
            throws DeviceAPIException {
        writeDate(PipetteData.LAST_FALL_DATE_FROM_110_CM_TO_150_CM, lastFallDateFrom110CmTo150Cm);
    }

    @Override
    public int getFallCounterGT150Cm() throws DeviceAPIException {
        return readInt(PipetteData.FALL_COUNTER_GT_150_CM);
    }

    @Override
    public void setFallCounterGT150Cm(int fallCounterGT150Cm) throws DeviceAPIException {
        writeCommand(PipetteData.FALL_COUNTER_GT_150_CM, fallCounterGT150Cm);
    }

    @Override
    public Date getLastFallDateGT150Cm() throws DeviceAPIException {
        return readDate(PipetteData.LAST_FALL_DATE_GT_150_CM);
    }

    @Override
    public void setLastFallDateGT150Cm(Date lastFallDateGT150Cm) throws DeviceAPIException {
        writeDate(PipetteData.LAST_FALL_DATE_GT_150_CM, lastFallDateGT150Cm);
    }

    /**
     * Serial number and model are Strings written through writeCommand under the same key they are
     * read from. No length or format check is done here.
     */
    @Override
    public String getSerialNumber() throws DeviceAPIException {
        return readString(PipetteData.SERIAL_NUMBER);
    }

    @Override
    public void setSerialNumber(String serialNumber) throws DeviceAPIException {
        writeCommand(PipetteData.SERIAL_NUMBER, serialNumber);
    }

    @Override
    public String getPipetteModel() throws DeviceAPIException {
        return readString(PipetteData.PIPETTE_MODEL);
    }

    @Override
    public void setPipetteModel(String model) throws DeviceAPIException {
        writeCommand(PipetteData.PIPETTE_MODEL, model);
    }

    /**
     * The model type is a separate int key, distinct from the model String above, and it has no
     * setter here.
     */
    @Override
    public int getPipetteModelType() throws DeviceAPIException {
        return readInt(PipetteData.PIPETTE_MODEL_TYPE);
    }

    @Override
    public String getManufacturer() throws DeviceAPIException {
        return readString(PipetteData.MANUFACTURER);
    }

    /**
     * Mounting date is one of the few identity values that can be both read and written.
     * Manufacturer, company name and firmware version below are read only.
     */
    @Override
    public Date getMountingDate() throws DeviceAPIException {
        return readDate(PipetteData.MOUNTING_DATE);
    }

    @Override
    public void setMountingDate(Date mountingDate) throws DeviceAPIException {
        writeDate(PipetteData.MOUNTING_DATE, mountingDate);
    }

    @Override
    public int getApplicationIdentifier() throws DeviceAPIException {
        return readInt(PipetteData.APPLICATION_IDENTIFIER);
    }

    @Override
    public String getCompanyName() throws DeviceAPIException {
        return readString(PipetteData.COMPANY_NAME);
    }

    @Override
    public String getBLEName() throws DeviceAPIException {
        return readString(PipetteData.BLE_NAME);
    }

    @Override
    public String getFirmwareVersion() throws DeviceAPIException {
        return readString(PipetteData.FIRMWARE_VERSION);
    }

    /**
     * Read-only Date taken straight from readDate; nothing here schedules or acts on it.
     */
    @Override
    public Date getTransferWakeUpDate() throws DeviceAPIException {
        return readDate(PipetteData.TRANSFER_WAKE_UP_DATE);
    }

    /**
     * Declared to return Object, but the value comes from readString, which the other String
     * getters here return directly. Callers can therefore cast it to String.
     */
    @Override
    public Object getForceSensorCalibrationData() throws DeviceAPIException {
        return readString(PipetteData.FORCE_SENSOR_CALIBRATION_DATA);
    }

    /**
     * Both message getters are read-only String values; this class has no setters for these two
     * keys.
     */
    @Override
    public String getMessageAspirate() throws DeviceAPIException {
        return readString(PipetteData.MESSAGE_ASPIRATE);
    }

    @Override
    public String getMessageDispense() throws DeviceAPIException {
        return readString(PipetteData.MESSAGE_DISPENSE);
    }

    /**
     * The battery date, estimated time and level are taken straight from the device, with no
     * scaling or unit conversion here.
     */
    @Override
    public Date getBatteryDownDate() throws DeviceAPIException {
        return readDate(PipetteData.BATTERY_DOWN_DATE);
    }

    @Override
    public int getEstimatedTimeToLowLevelBattery() throws DeviceAPIException {
        return readInt(PipetteData.ESTIMATED_TIME_TO_LOW_LEVEL_BATTERY);
    }

    @Override
    public int getBatteryLevel() throws DeviceAPIException {
        return readInt(PipetteData.BATTERY_LEVEL);
    }

    /**
     * The three hour counts are separate read-only keys. None of them is computed from the current
     * date in this class.
     */
    @Override
    public int getNumberOfHoursFromManufacturing() throws DeviceAPIException {
        return readInt(PipetteData.NUMBER_OF_HOURS_FROM_MANUFACTURING);
    }

    @Override
    public int getNumberOfHoursFromLastPowerOn() throws DeviceAPIException {
        return readInt(PipetteData.NUMBER_OF_HOURS_FROM_LAST_POWER_ON);
    }

    @Override
    public int getNumberOfHoursFromLastPowerOff() throws DeviceAPIException {
        return readInt(PipetteData.NUMBER_OF_HOURS_FROM_LAST_POWER_OFF);
    }


    /**
     * Sends one command with five values in a fixed order: volume, aspirate speed value, dispense
     * speed value, aspirate text, dispense text. writeCommand receives them by position, so
     * reordering the arguments changes their meaning. A null mode or speed fails with
     * NullPointerException before anything is written.
     */
    @Override
    public void setPIPETMode(PIPETMode mode) throws DeviceAPIException {

        writeCommand(PipetteData.PIPET_MODE,
                     mode.getVolume(),
                     mode.getAspirateSpeed().getValue(),
                     mode.getDispenseSpeed().getValue(),
                     mode.getAspirateText(),
                     mode.getDispenseText());
    }

    /**
     * Same argument layout as setPIPETMode, differing only in the REVERSE_MODE key. A change to
     * one layout therefore usually needs the same change here.
     */
    @Override
    public void setREVERSEMode(REVERSEMode mode) throws DeviceAPIException {

        writeCommand(PipetteData.REVERSE_MODE,
                     mode.getVolume(),
                     mode.getAspirateSpeed().getValue(),
                     mode.getDispenseSpeed().getValue(),
                     mode.getAspirateText(),
                     mode.getDispenseText());
    }

    /**
     * The layout differs from the other two modes. The mix number sits second, right after the
     * volume, and only the aspirate text is sent. The five values go as volume, number, aspirate
     * speed value, dispense speed value, aspirate text, and no dispense text is included.
     */
    @Override
    public void setMIXMode(MIXMode mode) throws DeviceAPIException {

        writeCommand(PipetteData.MIX_MODE,
                     mode.getVolume(),
                     mode.getNumber(),
                     mode.getAspirateSpeed().getValue(),
                     mode.getDispenseSpeed().getValue(),
                     mode.getAspirateText());
    }

}
