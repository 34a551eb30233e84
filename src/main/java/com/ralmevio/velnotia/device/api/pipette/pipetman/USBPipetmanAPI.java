/*
 * Declares the Pipetman command set that the USB and BLE APIs share, since BLEPipetmanAPI extends
 * it. It covers identity, configuration and adjustment values as get/set pairs, whole-settings
 * operations, beeper and buttons, actuator control, adjustment record logs, four modes, protocol
 * storage, component status and firmware loading. Every method declares DeviceAPIException, and
 * close() comes from PipetteCommonAPI. A method added here must be implemented by every
 * implementation of this interface and of BLEPipetmanAPI.
 */
package com.ralmevio.velnotia.device.api.pipette.pipetman;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.ActuatorStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.ActuatorType;
import com.ralmevio.velnotia.device.api.model.pipetman.BeepStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.ButtonActivationCounter;
import com.ralmevio.velnotia.device.api.model.pipetman.ButtonType;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentType;
import com.ralmevio.velnotia.device.api.model.pipetman.LockConfigStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.MaintenanceConfig;
import com.ralmevio.velnotia.device.api.model.pipetman.MixMode;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetMode;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetmanMIdentifier;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModel;
import com.ralmevio.velnotia.device.api.model.pipetman.ProtocolIdentifier;
import com.ralmevio.velnotia.device.api.model.pipetman.RecordAdjustmentLog;
import com.ralmevio.velnotia.device.api.model.pipetman.RepetitiveMode;
import com.ralmevio.velnotia.device.api.model.pipetman.ReverseMode;
import com.ralmevio.velnotia.device.api.model.pipetman.ServiceAlertStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.StrokeAdjustment;
import com.ralmevio.velnotia.device.api.model.pipetman.VolumeAdjustment;
import com.ralmevio.velnotia.device.api.model.protocol.Protocol;
import com.ralmevio.velnotia.device.api.pipette.PipetteCommonAPI;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Pipetman commands, over USB or, through BLEPipetmanAPI, over BLE.
 */
public interface USBPipetmanAPI extends PipetteCommonAPI {

    /**
     * The identifier and full-identifier queries return the same PipetmanMIdentifier type, so the
     * type alone does not tell which query produced a value.
     */
    PipetmanMIdentifier getPipetmanMIdentifier() throws DeviceAPIException;

    PipetmanMIdentifier getPipetmanFullIdentifier() throws DeviceAPIException;

    String getSerialNumber() throws DeviceAPIException;

    void setSerialNumber(String serialNumber) throws DeviceAPIException;

    /**
     * Typed as PipetteModel here, whereas MFButtonAPI uses a String for its model.
     */
    PipetteModel getPipetteModel() throws DeviceAPIException;

    void setPipetteModel(PipetteModel model) throws DeviceAPIException;

    ActuatorType getActuatorType() throws DeviceAPIException;

    void setActuatorType(ActuatorType actuatorType) throws DeviceAPIException;

    LockConfigStatus getLockConfigurationStatus() throws DeviceAPIException;

    void setLockConfigurationStatus(LockConfigStatus lockConfigStatus) throws DeviceAPIException;

    MaintenanceConfig getMaintenanceConfiguration() throws DeviceAPIException;

    void setMaintenanceConfiguration(MaintenanceConfig maintenanceConfig) throws DeviceAPIException;

    ServiceAlertStatus getServiceAlertStatus() throws DeviceAPIException;

    void setServiceAlertStatus(ServiceAlertStatus serviceAlertStatus) throws DeviceAPIException;

    int getTimeSinceLastService() throws DeviceAPIException;

    void setTimeSinceLastService(int timeSinceLastService) throws DeviceAPIException;

    double getVolumeLimit() throws DeviceAPIException;

    void setVolumeLimit(double volumeLimit) throws DeviceAPIException;

    /**
     * The stroke and volume adjustments share one pattern: each getter returns the type its setter
     * takes, so a value can be read, changed and written back.
     */
    StrokeAdjustment getCurrentStrokeAdjustment() throws DeviceAPIException;

    void setCurrentStrokeAdjustment(StrokeAdjustment strokeAdjustment) throws DeviceAPIException;

    StrokeAdjustment getPreadjustmentStroke() throws DeviceAPIException;

    void setPreadjustmentStroke(StrokeAdjustment strokeAdjustment) throws DeviceAPIException;

    VolumeAdjustment getCustomerVolumeAdjustment() throws DeviceAPIException;

    void setCustomerVolumeAdjustment(VolumeAdjustment volumeAdjustment) throws DeviceAPIException;

    VolumeAdjustment getFactoryVolumeAdjustment() throws DeviceAPIException;

    void setFactoryVolumeAdjustment(VolumeAdjustment volumeAdjustment) throws DeviceAPIException;

    VolumeAdjustment getFirstVolumeFactoryAdjustment() throws DeviceAPIException;

    void setFirstVolumeFactoryAdjustment(VolumeAdjustment volumeAdjustment) throws DeviceAPIException;

    int getRepetitiveDiscardStroke() throws DeviceAPIException;

    void setRepetitiveDiscardStroke(int repetitiveDiscardStroke) throws DeviceAPIException;

    double getRepetitiveExtraVolume() throws DeviceAPIException;

    void setRepetitiveExtraVolume(double repetitiveExtraVolume) throws DeviceAPIException;

    /**
     * These five operations take no argument and return nothing. Their outcome shows only through
     * whether DeviceAPIException is thrown.
     */
    void saveConfigurationSettings() throws DeviceAPIException;

    void restoreConfigurationSettings() throws DeviceAPIException;

    void restoreFactoryAdjustmentSettings() throws DeviceAPIException;

    void removeAdjustmentSettings() throws DeviceAPIException;

    void eraseAllSettings() throws DeviceAPIException;

    BeepStatus getButtonBeepStatus() throws DeviceAPIException;

    void setButtonBeepStatus(BeepStatus beepStatus) throws DeviceAPIException;

    /**
     * Takes the same BeepStatus as the button beep pair but has no getter.
     */
    void setBeeperStatus(BeepStatus beepStatus) throws DeviceAPIException;

    ButtonType getLastActivatedButtonType() throws DeviceAPIException;

    void setSleepMode() throws DeviceAPIException;

    ButtonActivationCounter getButtonActivationCounter() throws DeviceAPIException;

    void setButtonActivationCounter(ButtonActivationCounter buttonActivationCounter) throws DeviceAPIException;

    void initializePiston() throws DeviceAPIException;

    ActuatorStatus getActuatorStatus() throws DeviceAPIException;

    /**
     * Returns a boxed Integer while the setter takes an int. Unboxing a null result into an int
     * throws NullPointerException.
     */
    Integer getActuatorPosition() throws DeviceAPIException;

    void setActuatorPosition(int actuatorPosition) throws DeviceAPIException;

    /**
     * These four actuator setters have no getters, unlike the holding current, tick time and speed
     * increment below.
     */
    void setActuatorAccelerationCurrent(int acceleration) throws DeviceAPIException;

    void setActuatorCurrent(int current) throws DeviceAPIException;

    void setActuatorOriginPosition(int actuatorOriginPosition) throws DeviceAPIException;

    void setActuatorSpeed(int actuatorSpeed) throws DeviceAPIException;

    boolean getActuatorHoldingCurrent() throws DeviceAPIException;

    void setActuatorHoldingCurrent(boolean actuatorHoldingCurrent) throws DeviceAPIException;

    int getAccelerationTickTime() throws DeviceAPIException;

    void setAccelerationTickTime(int accelerationTickTime) throws DeviceAPIException;

    int getSpeedIncrementPerTick() throws DeviceAPIException;

    void setSpeedIncrementPerTick(int speedIncrementPerTick) throws DeviceAPIException;

    /**
     * Reads one log entry per call by index, and the interface fixes no index range.
     * saveRecordAdjustmentLog and eraseAllRecordLogs take no index.
     */
    RecordAdjustmentLog getRecordAdjustmentLog(int index) throws DeviceAPIException;

    void saveRecordAdjustmentLog() throws DeviceAPIException;

    void eraseAllRecordLogs() throws DeviceAPIException;

    /**
     * The four mode setters take pipetman model types and have no getters.
     */
    void setPipetMode(PipetMode pipetMode) throws DeviceAPIException;

    void setRepetitiveMode(RepetitiveMode repetitiveMode) throws DeviceAPIException;

    void setMixMode(MixMode mixMode) throws DeviceAPIException;

    void setReverseMode(ReverseMode reverseMode) throws DeviceAPIException;

    void downloadProtocol(Protocol protocol) throws DeviceAPIException;

    /**
     * Takes the same ProtocolIdentifier type that getAllPipetteProtocols yields, so an element of
     * that collection can be passed straight in.
     */
    void eraseProtocol(ProtocolIdentifier protocolIdentifier) throws DeviceAPIException;

    Collection<ProtocolIdentifier> getAllPipetteProtocols() throws DeviceAPIException;

    /**
     * The map is keyed by the ComponentType that activateBootloader and downloadFirmware take, so
     * a key from it can be passed to either.
     */
    Map<ComponentType, ComponentStatus> getComponentsStatus() throws DeviceAPIException;

    void activateBootloader(ComponentType component) throws DeviceAPIException;

    /**
     * The firmware arrives as a File, a path on the local file system, rather than as bytes.
     */
    void downloadFirmware(ComponentType component, File firmware) throws DeviceAPIException;
}
