/*
 * Holds four boolean flags read from the status byte a pipette advertises, with plain getters and
 * setters and a toString listing each flag. All four start false until a setter is called.
 * AdvertisingInfo keeps one of these with the rssi and instrument name.
 */
package com.ralmevio.velnotia.device.api.model.ble;

/**
 * Status flags of the advertised status byte.
 */
public class StatusErrorSystem {

    private boolean serviceAlarmDeactivated;
    /**
     * A bare boolean whose meaning is set by whatever code fills it in, not by this class.
     */
    private boolean mode;
    private boolean lowBatteryLevel;
    private boolean forceSensorAlarm;

    /**
     * Boolean accessors use the get prefix rather than is, so callers and mappers must look for
     * getX names.
     */
    public boolean getServiceAlarmDeactivated() {
        return serviceAlarmDeactivated;
    }

    public void setServiceAlarmDeactivated(boolean serviceAlarmDeactivated) {
        this.serviceAlarmDeactivated = serviceAlarmDeactivated;
    }

    public boolean getMode() {
        return mode;
    }

    public void setMode(boolean mode) {
        this.mode = mode;
    }

    public boolean getLowBatteryLevel() {
        return lowBatteryLevel;
    }

    public void setLowBatteryLevel(boolean lowBatteryLevel) {
        this.lowBatteryLevel = lowBatteryLevel;
    }

    public boolean getForceSensorAlarm() {
        return forceSensorAlarm;
    }

    public void setForceSensorAlarm(boolean forceSensorAlarm) {
        this.forceSensorAlarm = forceSensorAlarm;
    }

    /**
     * Lists every flag by name. A new flag must be added here as well, or it will not show in the
     * output.
     */
    @Override
    public String toString() {
        return "StatusErrorSystem [serviceAlarmDeactivated=" + serviceAlarmDeactivated + ", mode=" + mode + ", lowBatteryLevel="
                + lowBatteryLevel + ", forceSensorAlarm=" + forceSensorAlarm + "]";
    }
}
