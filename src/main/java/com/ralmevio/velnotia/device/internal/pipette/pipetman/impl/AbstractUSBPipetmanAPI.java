/*
 * Drives a pipette through short text commands: each getter sends a query and parses the reply,
 * and each setter sends a command carrying a value and requires an "ok" reply. Nearly every
 * exchange goes through sendBasicCommand, which passes the command to the inherited readString on
 * the basic-command channel. Protocol downloads and firmware chunks use their own channels
 * instead. Setters build their command strings with buildSetCommand and check the reply with
 * checkResp, while bootloader steps parse a structured reply with checkDFUResp. The only state
 * held here is the implementation type, which decides when the connection is closed after a change
 * and whether BLE firmware may be updated. A firmware update must run in a fixed order: status
 * check, load, erase, program, verify, end.
 */
package com.ralmevio.velnotia.device.internal.pipette.pipetman.impl;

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
import com.ralmevio.velnotia.device.api.pipette.pipetman.USBPipetmanAPI;
import com.ralmevio.velnotia.device.internal.gecp.DataParameter;
import com.ralmevio.velnotia.device.internal.gecp.StringParameter;
import com.ralmevio.velnotia.device.internal.model.APIImplType;
import com.ralmevio.velnotia.device.internal.model.PipetmanCommand;
import com.ralmevio.velnotia.device.internal.model.PipetteData;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.BSLResp;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.BSLRespStatus;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.FirmwareData;
import com.ralmevio.velnotia.device.internal.pipette.impl.AbstractPipetteCommonAPI;
import com.ralmevio.velnotia.device.internal.tools.builder.BSLRespBuilder;
import com.ralmevio.velnotia.device.internal.tools.builder.MaintenanceDateBuilder;
import com.ralmevio.velnotia.device.internal.tools.builder.PipetmanMIdentifierBuilder;
import com.ralmevio.velnotia.device.internal.tools.builder.PipetteModelBuilder;
import com.ralmevio.velnotia.device.internal.tools.builder.ProtocolIdentifiersBuilder;
import com.ralmevio.velnotia.device.internal.tools.builder.RecordAdjustmentLogBuilder;
import com.ralmevio.velnotia.device.internal.tools.formatter.VolumeCalibrationFormatter;
import com.ralmevio.velnotia.device.internal.tools.formatter.VolumeFormatter;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.FirmwareDataHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.FirmwareLoader;
import com.ralmevio.velnotia.device.internal.tools.helper.ProtocolHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transport behind readString and close comes from the superclass and concrete subclasses;
 * this class only supplies the command text and the reply parsing. Each public method runs its
 * request/response exchanges one after another. Multi-field reads and writes stop at the first
 * failing exchange, so any writes that already succeeded stay applied on the device.
 */
public abstract class AbstractUSBPipetmanAPI extends AbstractPipetteCommonAPI implements USBPipetmanAPI {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractUSBPipetmanAPI.class);

	/**
	 * Set once by the constructor. Compared against USB to decide whether setPipetteModel,
	 * setActuatorType and eraseAllSettings call close(), and against the two BLE types to block
	 * BLE firmware updates in downloadFirmware.
	 */
	private APIImplType apiImplType;
	
	/**
	 * Only stores the implementation type; no command is sent to the device here.
	 */
	protected AbstractUSBPipetmanAPI(APIImplType apiImplType) {

		this.apiImplType = apiImplType;
	}

	/**
	 * The raw reply to the identifier query is handed to PipetmanMIdentifierBuilder, which is the
	 * only place the reply text is split into fields.
	 */
	public PipetmanMIdentifier getPipetmanMIdentifier() throws DeviceAPIException {

		LOGGER.info("getting pipetman M Identifier...");
		return PipetmanMIdentifierBuilder.fromString(sendBasicCommand(PipetmanCommand.PIPETMAN_M_IDENTIFIER.getCommand()));
	}

	/**
	 * Uses the same builder as getPipetmanMIdentifier, so both queries must answer in a format
	 * that parser accepts; only the command sent differs.
	 */
	public PipetmanMIdentifier getPipetmanFullIdentifier() throws DeviceAPIException {

		LOGGER.info("getting pipetman full identifier...");
		return PipetmanMIdentifierBuilder.fromString(sendBasicCommand(PipetmanCommand.PIPETMAN_FULL_IDENTIFIER.getCommand()));
	}

	/**
	 * Returns the reply exactly as received, without trimming or validation.
	 */
	public String getSerialNumber() throws DeviceAPIException {

		LOGGER.info("getting serial number...");
		return sendBasicCommand(PipetmanCommand.SERIAL_NUMBER.getCommand());
	}

	/**
	 * The null check runs before any traffic. The value is appended after "=" unchanged, so a
	 * serial "A1" on a command text C becomes "C=A1", and the device must answer ok.
	 */
	public void setSerialNumber(String serialNumber) throws DeviceAPIException {

		if (serialNumber == null) {
			throw new DeviceAPIException("serial number must be NOT null");
		}
		
		LOGGER.info("setting serial number {} ...", new Object[]{serialNumber});
		
		String cmd = buildSetCommand(PipetmanCommand.SERIAL_NUMBER.getCommand(), true, serialNumber);
		checkResp(sendBasicCommand(cmd), cmd, "serial number");
		
		LOGGER.info("serial number {} set", serialNumber);
	}

	/**
	 * The MODEL reply is parsed with the identifier builder and only its model part is kept. Many
	 * setters below call this first to format volumes, and each call costs one extra round trip to
	 * the device.
	 */
	public PipetteModel getPipetteModel() throws DeviceAPIException {

		LOGGER.info("getting pipette model...");
		return PipetmanMIdentifierBuilder.fromString(sendBasicCommand(PipetmanCommand.MODEL.getCommand())).getModel();
	}

	/**
	 * Both the model and its type must be non-null before anything is sent. The model is
	 * serialised by PipetteModelBuilder.toString, the counterpart of the parsing done in
	 * getPipetteModel.
	 */
	public void setPipetteModel(PipetteModel model) throws DeviceAPIException {

		if (model == null || model.getType() == null) {
			throw new DeviceAPIException("model (and type) must be NOT null");
		}
	
		LOGGER.info("setting pipette model {} ...", new Object[]{model});
		
		String cmd = buildSetCommand(PipetmanCommand.MODEL.getCommand(), true, PipetteModelBuilder.toString(model));
		checkResp(sendBasicCommand(cmd), cmd, "pipette model");
		
		LOGGER.info("pipette model {} set", new Object[]{model});

		// Runs only after the device acknowledged the new model. The USB implementation then calls
		// the inherited close(), while other implementation types keep the connection as it is, so
		// USB callers must expect the connection to be closed when this returns.
		if (apiImplType == APIImplType.USB) {

			LOGGER.info("closing required for implType {}", new Object[]{apiImplType});
			close();
		}
	}

	/**
	 * Enum getters follow one pattern: the raw reply goes to forValue, and a null result, meaning
	 * no constant matched, becomes a DeviceAPIException that quotes the reply.
	 */
	public ActuatorType getActuatorType() throws DeviceAPIException {

		LOGGER.info("getting actuator type...");
		
		String resp = sendBasicCommand(PipetmanCommand.ACTUATOR_TYPE.getCommand());
		ActuatorType actuatorType = ActuatorType.forValue(resp);
		if (actuatorType == null) {
			throw new DeviceAPIException(String.format("no actuator type available for response %s", resp));
		}
		return actuatorType;
	}

	/**
	 * Null is rejected, and so is UNKNOWN, before any command is sent. Only a known type's
	 * getValue() text reaches the device.
	 */
	public void setActuatorType(ActuatorType actuatorType) throws DeviceAPIException {

		if (actuatorType == null) {
			throw new DeviceAPIException("actuator type must be NOT null");
		}
		
		LOGGER.info("setting actuator type {} ...", new Object[]{actuatorType});
		
		if (ActuatorType.UNKNOWN == actuatorType) {
			throw new DeviceAPIException(String.format("actuator type %s NOT allowed for set", actuatorType));
		}

		String cmd = buildSetCommand(PipetmanCommand.ACTUATOR_TYPE.getCommand(), true, actuatorType.getValue());
		checkResp(sendBasicCommand(cmd), cmd, "actuator type");
		
		LOGGER.info("actuator type {} set", actuatorType);

		// As in setPipetteModel, a successful change closes the USB connection through the
		// inherited close().
		if (apiImplType == APIImplType.USB) {

			LOGGER.info("closing required for implType {}", new Object[]{apiImplType});
			close();
		}
	}

	/**
	 * A reply that LockConfigStatus.forValue cannot map raises an exception rather than returning
	 * null.
	 */
	public LockConfigStatus getLockConfigurationStatus() throws DeviceAPIException {

		LOGGER.info("getting lock configuration status...");
		String resp = sendBasicCommand(PipetmanCommand.PIPETTE_LOCK.getCommand());
		LockConfigStatus lockConfigStatus = LockConfigStatus.forValue(resp);
		if (lockConfigStatus == null) {
			throw new DeviceAPIException(String.format("no lock configuration status available for response %s", resp));
		}
		return lockConfigStatus;
	}

	/**
	 * The status's getValue() text is sent after "=" and must be acknowledged with ok.
	 */
	public void setLockConfigurationStatus(LockConfigStatus lockConfigStatus) throws DeviceAPIException {

		if (lockConfigStatus == null) {
			throw new DeviceAPIException("lock configuration status must be NOT null");
		}
		
		LOGGER.info("setting lock configuration status {} ...", new Object[]{lockConfigStatus});
		
		String cmd = buildSetCommand(PipetmanCommand.PIPETTE_LOCK.getCommand(), true, lockConfigStatus.getValue());
		checkResp(sendBasicCommand(cmd), cmd, "lock configuration status");
		
		LOGGER.info("lock configuration status {} set", new Object[]{lockConfigStatus});
	}

	/**
	 * Runs five separate queries in a fixed order: last maintenance date, total cycles, cycles
	 * before the next service, weeks before the next service, and readjustment indicator. Each
	 * block scopes its own resp variable. The first reply that fails to parse aborts the call, and
	 * the partly filled object is discarded.
	 */
	public MaintenanceConfig getMaintenanceConfiguration() throws DeviceAPIException {

		LOGGER.info("getting maintenance configuration...");
		
		MaintenanceConfig mc = new MaintenanceConfig();

		{
			mc.setLastMaintenanceDate(MaintenanceDateBuilder.fromString(sendBasicCommand(PipetmanCommand.LAST_MAINTENANCE_DATE.getCommand())));

			LOGGER.info("last maintenance date = {}", new Object[]{mc.getLastMaintenanceDate()});
		}

		{
			String resp = sendBasicCommand(PipetmanCommand.PIPET_TOTAL_NB_CYCLES.getCommand());
			try {
				// The reply is parsed as-is, without trimming, so "1200" gives 1200, while
				// "1200.0" throws NumberFormatException, which is rethrown with the field name and
				// the reply.
				mc.setTotalNbOfCycles(Integer.parseInt(resp));
				LOGGER.info("total nb of cycles = {}", new Object[]{mc.getTotalNbOfCycles()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for total nb of cycles : resp=%s", resp));
			}
		}
		
		{
			String resp = sendBasicCommand(PipetmanCommand.NB_CYCLE_BEFORE_NEXT_SERVICE.getCommand());
			try {
				mc.setNbCycleBeforeNextService(Integer.parseInt(resp));
				LOGGER.info("nb cycle before next service = {}", new Object[]{mc.getNbCycleBeforeNextService()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for nb cycle before next service : resp=%s", resp));
			}
		}

		{
			String resp = sendBasicCommand(PipetmanCommand.NB_WEEKS_BEFORE_NEXT_SERVICE.getCommand());
			try {
				mc.setNbWeekBeforeNextService(Integer.parseInt(resp));
				LOGGER.info("nb week before next service = {}", new Object[]{mc.getNbWeekBeforeNextService()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for nb week before next service : resp=%s", resp));
			}
		}

		{
			String resp = sendBasicCommand(PipetmanCommand.READJUSTMENT_INDICATOR.getCommand());
			try {
				mc.setReadjustmentIndicator(Integer.parseInt(resp));
				LOGGER.info("readjustment indicator = {}", new Object[]{mc.getReadjustmentIndicator()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for readjustment indicator : resp=%s", resp));
			}
		}

		return mc;
	}

	/**
	 * Writes the same five fields in the same order as the getter reads them, and each write must
	 * be acknowledged with ok. If a later write fails, the earlier ones have already been applied
	 * on the device.
	 */
	public void setMaintenanceConfiguration(MaintenanceConfig maintenanceConfig) throws DeviceAPIException {

		LOGGER.info("setting maintenance configuration {} ...", new Object[]{maintenanceConfig});
		
		{
			// The date is serialised with MaintenanceDateBuilder.toString, the counterpart of the
			// fromString used by getMaintenanceConfiguration, so a value read by the getter can be
			// written back.
			String cmd = buildSetCommand(PipetmanCommand.LAST_MAINTENANCE_DATE.getCommand(), true, MaintenanceDateBuilder.toString(maintenanceConfig.getLastMaintenanceDate()));
			checkResp(sendBasicCommand(cmd), cmd, "last maintenance date");
			
			LOGGER.info("last maintenance date {} set", new Object[]{maintenanceConfig.getLastMaintenanceDate()});
		}
		
		{
			// Integer fields are sent as plain decimal text, so a total of 1200 on command text C
			// becomes "C=1200".
			String cmd = buildSetCommand(PipetmanCommand.PIPET_TOTAL_NB_CYCLES.getCommand(), true, String.valueOf(maintenanceConfig.getTotalNbOfCycles()));
			checkResp(sendBasicCommand(cmd), cmd, "total nb of cycles");
			
			LOGGER.info("total nb of cycles {} set", new Object[]{maintenanceConfig.getTotalNbOfCycles()});
		}

		{
			String cmd = buildSetCommand(PipetmanCommand.NB_CYCLE_BEFORE_NEXT_SERVICE.getCommand(), true, String.valueOf(maintenanceConfig.getNbCycleBeforeNextService()));
			checkResp(sendBasicCommand(cmd), cmd, "nb cycle before next service");
			
			LOGGER.info("nb cycles before next service {} set", new Object[]{maintenanceConfig.getNbCycleBeforeNextService()});
		}

		{
			String cmd = buildSetCommand(PipetmanCommand.NB_WEEKS_BEFORE_NEXT_SERVICE.getCommand(), true, String.valueOf(maintenanceConfig.getNbWeekBeforeNextService()));
			checkResp(sendBasicCommand(cmd), cmd, "nb week before next service");
			
			LOGGER.info("nb week before next service {} set", new Object[]{maintenanceConfig.getNbWeekBeforeNextService()});
		}

		{
			String cmd = buildSetCommand(PipetmanCommand.READJUSTMENT_INDICATOR.getCommand(), true, String.valueOf(maintenanceConfig.getReadjustmentIndicator()));
			checkResp(sendBasicCommand(cmd), cmd, "readjustment indicator");
			
			LOGGER.info("readjustment indicator {} set", new Object[]{maintenanceConfig.getReadjustmentIndicator()});
		}
	}

	/**
	 * The reply is mapped with ServiceAlertStatus.forValue, and an unmapped reply raises an
	 * exception.
	 */
	public ServiceAlertStatus getServiceAlertStatus() throws DeviceAPIException {

		LOGGER.info("getting service alert status...");
		
		String resp = sendBasicCommand(PipetmanCommand.SERVICE_ALERT.getCommand());
		ServiceAlertStatus serviceAlertStatus = ServiceAlertStatus.forValue(resp);
		if (serviceAlertStatus == null) {
			throw new DeviceAPIException(String.format("no service alert status available for response %s", resp));
		}
		return serviceAlertStatus;
	}

	/**
	 * Null is rejected before sending; otherwise the status's getValue() is sent after "=".
	 */
	public void setServiceAlertStatus(ServiceAlertStatus serviceAlertStatus) throws DeviceAPIException {

		if (serviceAlertStatus == null) {
			throw new DeviceAPIException("service alert status must be NOT null");
		}
		
		LOGGER.info("setting service alert status {} ...", new Object[]{serviceAlertStatus});
		
		String cmd = buildSetCommand(PipetmanCommand.SERVICE_ALERT.getCommand(), true, serviceAlertStatus.getValue());
		checkResp(sendBasicCommand(cmd), cmd, "service alert status");
		
		LOGGER.info("service alert status {} set", new Object[]{serviceAlertStatus});
	}

	/**
	 * Returns the raw reply parsed as an int. Any non-integer reply becomes a DeviceAPIException
	 * quoting it.
	 */
	public int getTimeSinceLastService() throws DeviceAPIException {

		LOGGER.info("getting time since last service...");
		String resp = sendBasicCommand(PipetmanCommand.TIME_SINCE_LAST_SERVICE.getCommand());
		try {
			return Integer.parseInt(resp);
		} catch (NumberFormatException nfe) {
			throw new DeviceAPIException(String.format("receiving a non-integer response for time since last service : resp=%s", resp));
		}
	}

	/**
	 * The value is sent as decimal text after "=" with no range check here; the device decides
	 * whether to answer ok.
	 */
	public void setTimeSinceLastService(int timeSinceLastService) throws DeviceAPIException {

		LOGGER.info("setting time since last service {} ...", new Object[]{timeSinceLastService});
		
		String cmd = buildSetCommand(PipetmanCommand.TIME_SINCE_LAST_SERVICE.getCommand(), true, String.valueOf(timeSinceLastService));
		checkResp(sendBasicCommand(cmd), cmd, "time since last service");
		
		LOGGER.info("time since last service {} set", new Object[]{timeSinceLastService});
	}
	
	/**
	 * The reply is parsed with Double.parseDouble, so "10.5" gives 10.5 and a non-numeric reply
	 * raises an exception.
	 */
	public double getVolumeLimit() throws DeviceAPIException {
		
		LOGGER.info("getting volume limit...");
		
		String resp = sendBasicCommand(PipetmanCommand.VOLUME_LIMIT.getCommand());
		try {
			return Double.parseDouble(resp);
		} catch (NumberFormatException nfe) {
			throw new DeviceAPIException(String.format("receiving a non-double response for volume limit : resp=%s", resp));
		}
	}

	/**
	 * The model is read first because VolumeFormatter formats the volume according to the model.
	 * If that read fails, nothing is written.
	 */
	public void setVolumeLimit(double volumeLimit) throws DeviceAPIException {
		
		PipetteModel model = getPipetteModel();

		LOGGER.info("setting volume limit {} for model {} ...", new Object[]{volumeLimit, model});
		
		String cmd = buildSetCommand(PipetmanCommand.VOLUME_LIMIT.getCommand(), true, VolumeFormatter.format(volumeLimit, model));			
		checkResp(sendBasicCommand(cmd), cmd, "volume limit");
		
		LOGGER.info("volume limit {} set", new Object[]{volumeLimit});
	}
	
	/**
	 * Reads the minimum, 50% and 100% adjustment points with three separate integer queries, in
	 * that order. The first non-integer reply aborts the call.
	 */
	public StrokeAdjustment getCurrentStrokeAdjustment() throws DeviceAPIException {

		LOGGER.info("getting current stroke adjustment...");
		
		StrokeAdjustment strokeAdjustment = new StrokeAdjustment();

		{
			String resp = sendBasicCommand(PipetmanCommand.CURRENT_STROKE_MIN_ADJUSTMENT_POINT.getCommand());
			try {
				strokeAdjustment.setAtMin(Integer.parseInt(resp));
				LOGGER.info("current stroke adjustment at min = {}", new Object[]{strokeAdjustment.getAtMin()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for current stroke adjustment at min : resp=%s", resp));
			}
		}
		
		{
			String resp = sendBasicCommand(PipetmanCommand.CURRENT_STROKE_50_PERCENT_ADJUSTMENT_POINT.getCommand());
			try {
				strokeAdjustment.setAt50Per100(Integer.parseInt(resp));
				LOGGER.info("current stroke adjustment at 50% = {}", new Object[]{strokeAdjustment.getAt50Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for current stroke adjustment at 50% : resp=%s", resp));
			}
		}

		{
			String resp = sendBasicCommand(PipetmanCommand.CURRENT_STROKE_100_PERCENT_ADJUSTMENT_POINT.getCommand());
			try {
				strokeAdjustment.setAt100Per100(Integer.parseInt(resp));
				LOGGER.info("current stroke adjustment at 100% = {}", new Object[]{strokeAdjustment.getAt100Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for current stroke adjustment at 100% : resp=%s", resp));
			}
		}

		return strokeAdjustment;
	}

	/**
	 * Writes the three points in the order min, 50%, 100%, each as decimal text after "=". A
	 * failure part-way leaves the earlier points written.
	 */
	public void setCurrentStrokeAdjustment(StrokeAdjustment strokeAdjustment) throws DeviceAPIException {

		LOGGER.info("setting current stroke adjustment {} ...", strokeAdjustment);
		
		{
			String cmd = buildSetCommand(PipetmanCommand.CURRENT_STROKE_MIN_ADJUSTMENT_POINT.getCommand(), true, String.valueOf(strokeAdjustment.getAtMin()));
			checkResp(sendBasicCommand(cmd), cmd, "current stroke adjustment at min");
			
			LOGGER.info("current stroke adjustment at min {} set", new Object[]{strokeAdjustment.getAtMin()});
		}
		
		{
			String cmd = buildSetCommand(PipetmanCommand.CURRENT_STROKE_50_PERCENT_ADJUSTMENT_POINT.getCommand(), true, String.valueOf(strokeAdjustment.getAt50Per100()));
			checkResp(sendBasicCommand(cmd), cmd, "current stroke adjustment at 50%");
			
			LOGGER.info("current stroke adjustment at 50% {} set", new Object[]{strokeAdjustment.getAt50Per100()});
		}

		{
			String cmd = buildSetCommand(PipetmanCommand.CURRENT_STROKE_100_PERCENT_ADJUSTMENT_POINT.getCommand(), true, String.valueOf(strokeAdjustment.getAt100Per100()));
			checkResp(sendBasicCommand(cmd), cmd, "current stroke adjustment at 100%");
			
			LOGGER.info("current stroke adjustment at 100% {} set", new Object[]{strokeAdjustment.getAt100Per100()});
		}
	}
	
	/**
	 * Same structure as getCurrentStrokeAdjustment but on the pre-adjustment commands, so both
	 * return StrokeAdjustment objects filled the same way.
	 */
	public StrokeAdjustment getPreadjustmentStroke() throws DeviceAPIException {

		LOGGER.info("getting pre-adjustment stroke...");
		
		StrokeAdjustment strokeAdjustment = new StrokeAdjustment();

		{
			String resp = sendBasicCommand(PipetmanCommand.PREADJUSTMENT_STROKE_MIN_ADJUSTMENT_POINT.getCommand());
			try {
				strokeAdjustment.setAtMin(Integer.parseInt(resp));
				LOGGER.info("pre-adjustment stroke at min = {}", new Object[]{strokeAdjustment.getAtMin()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for preadjustment stroke at min : resp=%s", resp));
			}
		}
		
		{
			String resp = sendBasicCommand(PipetmanCommand.PREADJUSTMENT_STROKE_50_PERCENT_ADJUSTMENT_POINT.getCommand());
			try {
				strokeAdjustment.setAt50Per100(Integer.parseInt(resp));
				LOGGER.info("pre-adjustment stroke at 50% = {}", new Object[]{strokeAdjustment.getAt50Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for preadjustment stroke at 50% : resp=%s", resp));
			}
		}

		{
			String resp = sendBasicCommand(PipetmanCommand.PREADJUSTMENT_STROKE_100_PERCENT_ADJUSTMENT_POINT.getCommand());
			try {
				strokeAdjustment.setAt100Per100(Integer.parseInt(resp));
				LOGGER.info("pre-adjustment stroke at 100% = {}", new Object[]{strokeAdjustment.getAt100Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for preadjustment stroke at 100% : resp=%s", resp));
			}
		}

		return strokeAdjustment;
	}

	/**
	 * Mirrors setCurrentStrokeAdjustment on the pre-adjustment commands, with the same order and
	 * the same stop-at-first-failure behaviour.
	 */
	public void setPreadjustmentStroke(StrokeAdjustment strokeAdjustment) throws DeviceAPIException {

		LOGGER.info("setting pre-adjustment stroke {} ...", new Object[]{
				strokeAdjustment
				});
		
		{
			String cmd = buildSetCommand(PipetmanCommand.PREADJUSTMENT_STROKE_MIN_ADJUSTMENT_POINT.getCommand(), true, String.valueOf(strokeAdjustment.getAtMin()));
			checkResp(sendBasicCommand(cmd), cmd, "pre-adjustment stroke at min");
			
			LOGGER.info("pre-adjustment stroke at min {} set", new Object[]{strokeAdjustment.getAtMin()});
		}
		
		{
			String cmd = buildSetCommand(PipetmanCommand.PREADJUSTMENT_STROKE_50_PERCENT_ADJUSTMENT_POINT.getCommand(), true, String.valueOf(strokeAdjustment.getAt50Per100()));
			checkResp(sendBasicCommand(cmd), cmd, "pre-adjustment stroke at 50%");
			
			LOGGER.info("pre-adjustment stroke at 50% {} set", new Object[]{strokeAdjustment.getAt50Per100()});
		}

		{
			String cmd = buildSetCommand(PipetmanCommand.PREADJUSTMENT_STROKE_100_PERCENT_ADJUSTMENT_POINT.getCommand(), true, String.valueOf(strokeAdjustment.getAt100Per100()));
			checkResp(sendBasicCommand(cmd), cmd, "pre-adjustment stroke at 100%");
			
			LOGGER.info("pre-adjustment stroke at 100% {} set", new Object[]{strokeAdjustment.getAt100Per100()});
		}
	}
	
	/**
	 * The customer adjustment is read from the measured-volume commands. Each point is parsed as a
	 * double, so fractional volumes such as "9.87" are kept.
	 */
	public VolumeAdjustment getCustomerVolumeAdjustment() throws DeviceAPIException {

		LOGGER.info("getting customer volume adjustment...");
		
		VolumeAdjustment volumeAdjustment = new VolumeAdjustment();

		{
			String resp = sendBasicCommand(PipetmanCommand.MEASURED_VOL_MIN_ADJUSTMENT_POINT.getCommand());
			try {
				volumeAdjustment.setAtMin(Double.parseDouble(resp));
				LOGGER.info("customer volume adjustment at min = {}", new Object[]{volumeAdjustment.getAtMin()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-double response for customer volume adjustment at min : resp=%s", resp));
			}
		}
		
		{
			String resp = sendBasicCommand(PipetmanCommand.MEASURED_VOL_50_PERCENT_ADJUSTMENT_POINT.getCommand());
			try {
				volumeAdjustment.setAt50Per100(Double.parseDouble(resp));
				LOGGER.info("customer volume adjustment at 50% = {}", new Object[]{volumeAdjustment.getAt50Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-double response for customer volume adjustment at 50% : resp=%s", resp));
			}
		}

		{
			String resp = sendBasicCommand(PipetmanCommand.MEASURED_VOL_100_PERCENT_ADJUSTMENT_POINT.getCommand());
			try {
				volumeAdjustment.setAt100Per100(Double.parseDouble(resp));
				LOGGER.info("customer volume adjustment at 100% = {}", new Object[]{volumeAdjustment.getAt100Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-double response for customer volume adjustment at 100% : resp=%s", resp));
			}
		}

		return volumeAdjustment;
	}

	/**
	 * The model is read once and reused for all three points. Unlike the volume limit and the
	 * pipetting modes, these values go through VolumeCalibrationFormatter.
	 */
	public void setCustomerVolumeAdjustment(VolumeAdjustment volumeAdjustment) throws DeviceAPIException {

		LOGGER.info("setting customer volume adjustment {} ...", new Object[]{volumeAdjustment});

		PipetteModel model = getPipetteModel();

		LOGGER.info("model = {}", model);
		
		{
			String cmd = buildSetCommand(PipetmanCommand.MEASURED_VOL_MIN_ADJUSTMENT_POINT.getCommand(), true, VolumeCalibrationFormatter.format(volumeAdjustment.getAtMin(), model));
			checkResp(sendBasicCommand(cmd), cmd, "customer volume adjustment at min");
			
			LOGGER.info("customer volume adjustment at min {} set", volumeAdjustment.getAtMin());
		}
		
		{
			String cmd = buildSetCommand(PipetmanCommand.MEASURED_VOL_50_PERCENT_ADJUSTMENT_POINT.getCommand(), true, VolumeCalibrationFormatter.format(volumeAdjustment.getAt50Per100(), model));
			checkResp(sendBasicCommand(cmd), cmd, "customer volume adjustment at 50%");
			
			LOGGER.info("customer volume adjustment at 50% {} set", volumeAdjustment.getAt50Per100());
		}

		{
			String cmd = buildSetCommand(PipetmanCommand.MEASURED_VOL_100_PERCENT_ADJUSTMENT_POINT.getCommand(), true, VolumeCalibrationFormatter.format(volumeAdjustment.getAt100Per100(), model));
			checkResp(sendBasicCommand(cmd), cmd, "customer volume adjustment at 100%");
			
			LOGGER.info("customer volume adjustment at 100% {} set", volumeAdjustment.getAt100Per100());
		}
	}
	
	/**
	 * Reads the factory-setting volume points as doubles, following the same three-step min, 50%,
	 * 100% pattern as the customer adjustment.
	 */
	public VolumeAdjustment getFactoryVolumeAdjustment() throws DeviceAPIException {

		LOGGER.info("getting factory volume adjustment...");
		
		VolumeAdjustment volumeAdjustment = new VolumeAdjustment();

		{
			String resp = sendBasicCommand(PipetmanCommand.FACTORY_SETTING_VOL_AT_MIN.getCommand());
			try {
				volumeAdjustment.setAtMin(Double.parseDouble(resp));
				LOGGER.info("factory volume adjustment at min = {}", new Object[]{volumeAdjustment.getAtMin()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-double response for factory volume adjustment at min : resp=%s", resp));
			}
		}
		
		{
			String resp = sendBasicCommand(PipetmanCommand.FACTORY_SETTING_VOL_AT_50_PERCENT.getCommand());
			try {
				volumeAdjustment.setAt50Per100(Double.parseDouble(resp));
				LOGGER.info("factory volume adjustment at 50% = {}", new Object[]{volumeAdjustment.getAt50Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-double response for factory volume adjustment at 50% : resp=%s", resp));
			}
		}

		{
			String resp = sendBasicCommand(PipetmanCommand.FACTORY_SETTING_VOL_AT_100_PERCENT.getCommand());
			try {
				volumeAdjustment.setAt100Per100(Double.parseDouble(resp));
				LOGGER.info("factory volume adjustment at 100% = {}", new Object[]{volumeAdjustment.getAt100Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-double response for factory volume adjustment at 100% : resp=%s", resp));
			}
		}

		return volumeAdjustment;
	}

	/**
	 * The model is fetched before any write so each point can be formatted with
	 * VolumeCalibrationFormatter. A failed write stops the call and leaves the earlier points set.
	 */
	public void setFactoryVolumeAdjustment(VolumeAdjustment volumeAdjustment) throws DeviceAPIException {

		LOGGER.info("setting factory volume adjustment {} ...", new Object[]{volumeAdjustment});

		PipetteModel model = getPipetteModel();

		LOGGER.info("model = {}", model);
		
		{
			String cmd = buildSetCommand(PipetmanCommand.FACTORY_SETTING_VOL_AT_MIN.getCommand(), true, VolumeCalibrationFormatter.format(volumeAdjustment.getAtMin(), model));
			checkResp(sendBasicCommand(cmd), cmd, "factory volume adjustment at min");
			
			LOGGER.info("factory volume adjustment at min {} set", new Object[]{volumeAdjustment.getAtMin()});
		}
		
		{
			String cmd = buildSetCommand(PipetmanCommand.FACTORY_SETTING_VOL_AT_50_PERCENT.getCommand(), true, VolumeCalibrationFormatter.format(volumeAdjustment.getAt50Per100(), model));
			checkResp(sendBasicCommand(cmd), cmd, "factory volume adjustment at 50%");
			
			LOGGER.info("factory volume adjustment at 50% {} set", new Object[]{volumeAdjustment.getAt50Per100()});
		}

		{
			String cmd = buildSetCommand(PipetmanCommand.FACTORY_SETTING_VOL_AT_100_PERCENT.getCommand(), true, VolumeCalibrationFormatter.format(volumeAdjustment.getAt100Per100(), model));
			checkResp(sendBasicCommand(cmd), cmd, "factory volume adjustment at 100%");
			
			LOGGER.info("factory volume adjustment at 100% {} set", new Object[]{volumeAdjustment.getAt100Per100()});
		}
	}
	
	/**
	 * Reads the first-value factory points, a third command set with the same min, 50%, 100%
	 * layout and double parsing.
	 */
	public VolumeAdjustment getFirstVolumeFactoryAdjustment() throws DeviceAPIException {

		LOGGER.info("getting first volume factory adjustment...");
		
		VolumeAdjustment volumeAdjustment = new VolumeAdjustment();

		{
			String resp = sendBasicCommand(PipetmanCommand.FIRST_VALUE_FACTORY_SETTING_VOL_AT_MIN.getCommand());
			try {
				volumeAdjustment.setAtMin(Double.parseDouble(resp));
				LOGGER.info("first factory volume adjustment at min = {}", new Object[]{volumeAdjustment.getAtMin()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-double response for first volume factory adjustment at min : resp=%s", resp));
			}
		}
		
		{
			String resp = sendBasicCommand(PipetmanCommand.FIRST_VALUE_FACTORY_SETTING_VOL_AT_50_PERCENT.getCommand());
			try {
				volumeAdjustment.setAt50Per100(Double.parseDouble(resp));
				LOGGER.info("first factory volume adjustment at 50% = {}", new Object[]{volumeAdjustment.getAt50Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-double response for first volume factory adjustment at 50% : resp=%s", resp));
			}
		}

		{
			String resp = sendBasicCommand(PipetmanCommand.FIRST_VALUE_FACTORY_SETTING_VOL_AT_100_PERCENT.getCommand());
			try {
				volumeAdjustment.setAt100Per100(Double.parseDouble(resp));
				LOGGER.info("first factory volume adjustment at 100% = {}", new Object[]{volumeAdjustment.getAt100Per100()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-double response for first volume factory adjustment at 100% : resp=%s", resp));
			}
		}

		return volumeAdjustment;
	}

	/**
	 * Same write sequence as setFactoryVolumeAdjustment but on the first-value commands.
	 */
	public void setFirstVolumeFactoryAdjustment(VolumeAdjustment volumeAdjustment) throws DeviceAPIException {

		LOGGER.info("setting first volume factory adjustment {} ...", new Object[]{volumeAdjustment});

		PipetteModel model = getPipetteModel();

		LOGGER.info("model = {}", model);
		
		{
			String cmd = buildSetCommand(PipetmanCommand.FIRST_VALUE_FACTORY_SETTING_VOL_AT_MIN.getCommand(), true, VolumeCalibrationFormatter.format(volumeAdjustment.getAtMin(), model));
			checkResp(sendBasicCommand(cmd), cmd, "first volume factory adjustment at min");
			
			LOGGER.info("first volume factory adjustment at min {} set", new Object[]{volumeAdjustment.getAtMin()});
		}
		
		{
			String cmd = buildSetCommand(PipetmanCommand.FIRST_VALUE_FACTORY_SETTING_VOL_AT_50_PERCENT.getCommand(), true, VolumeCalibrationFormatter.format(volumeAdjustment.getAt50Per100(), model));
			checkResp(sendBasicCommand(cmd), cmd, "first volume factory adjustment at 50%");
			
			LOGGER.info("first volume factory adjustment at 50% {} set", new Object[]{volumeAdjustment.getAt50Per100()});
		}

		{
			String cmd = buildSetCommand(PipetmanCommand.FIRST_VALUE_FACTORY_SETTING_VOL_AT_100_PERCENT.getCommand(), true, VolumeCalibrationFormatter.format(volumeAdjustment.getAt100Per100(), model));
			checkResp(sendBasicCommand(cmd), cmd, "first volume factory adjustment at 100%");
			
			LOGGER.info("first volume factory adjustment at 100% {} set", new Object[]{volumeAdjustment.getAt100Per100()});
		}
	}

	/**
	 * The integer reply is parsed without trimming; a non-integer reply raises a
	 * DeviceAPIException.
	 */
	public int getRepetitiveDiscardStroke() throws DeviceAPIException {

		LOGGER.info("getting repetitive discard stroke...");
		String resp = sendBasicCommand(PipetmanCommand.REPETITIVE_DISCARD_STROKE.getCommand());
		try {
			return Integer.parseInt(resp);
		} catch (NumberFormatException nfe) {
			throw new DeviceAPIException(String.format("receiving a non-integer response for repetitive discard stroke : resp=%s", resp));
		}
	}

	public void setRepetitiveDiscardStroke(int repetitiveDiscardStroke) throws DeviceAPIException {

		LOGGER.info("setting repetitive discard stroke {} ...", new Object[]{repetitiveDiscardStroke});
		
		String cmd = buildSetCommand(PipetmanCommand.REPETITIVE_DISCARD_STROKE.getCommand(), true, String.valueOf(repetitiveDiscardStroke));
		checkResp(sendBasicCommand(cmd), cmd, "repetitive discard stroke");
		
		LOGGER.info("repetitive discard stroke {} set", new Object[]{repetitiveDiscardStroke});
	}

	/**
	 * Parsed as a double, like getVolumeLimit.
	 */
	public double getRepetitiveExtraVolume() throws DeviceAPIException {

		LOGGER.info("getting repetitive extra volume...");
		String resp = sendBasicCommand(PipetmanCommand.REPETITIVE_EXTRA_VOLUME.getCommand());
		try {
			return Double.parseDouble(resp);
		} catch (NumberFormatException nfe) {
			throw new DeviceAPIException(String.format("receiving a non-double response for repetitive extra volume : resp=%s", resp));
		}
	}

	/**
	 * Like setVolumeLimit, this reads the model first so that VolumeFormatter can format the extra
	 * volume for that model.
	 */
	public void setRepetitiveExtraVolume(double repetitiveExtraVolume) throws DeviceAPIException {

		PipetteModel model = getPipetteModel();

		LOGGER.info("setting repetitive extra volume {} for model {} ...", new Object[]{repetitiveExtraVolume, model});
		
		String cmd = buildSetCommand(PipetmanCommand.REPETITIVE_EXTRA_VOLUME.getCommand(), true, VolumeFormatter.format(repetitiveExtraVolume, model));
		checkResp(sendBasicCommand(cmd), cmd, "repetitive extra volume");
		
		LOGGER.info("repetitive extra volume {} set", new Object[]{repetitiveExtraVolume});
	}

	/**
	 * Parameterless commands such as this one send the bare command text and only require an ok
	 * reply.
	 */
	public void saveConfigurationSettings() throws DeviceAPIException {
		
		LOGGER.info("saving configuration setting...");
		
		String cmd = PipetmanCommand.SAVE_CFG.getCommand();
		checkResp(sendBasicCommand(cmd), cmd, "save configuration settings");
		
		LOGGER.info("configuration setting saved");
	}

	/**
	 * Sends the restore command on its own; any reply other than ok, ignoring case and surrounding
	 * whitespace, fails.
	 */
	public void restoreConfigurationSettings() throws DeviceAPIException {
		
		LOGGER.info("restoring configuration setting...");
		
		String cmd = PipetmanCommand.RESTORE_CFG.getCommand();
		checkResp(sendBasicCommand(cmd), cmd, "restore configuration settings");
		
		LOGGER.info("configuration setting restored");
	}

	/**
	 * Issues a single parameterless command and requires ok; no values are read back here.
	 */
	public void restoreFactoryAdjustmentSettings() throws DeviceAPIException {
		
		LOGGER.info("restoring factory adjustment settings...");
		
		String cmd = PipetmanCommand.RESTORE_FACTORY_SETTINGS_VALUES_TO_ADJUSTMENT_VALUES.getCommand();
		checkResp(sendBasicCommand(cmd), cmd, "restore factory adjustment settings");
		
		LOGGER.info("factory adjustment settings restored");
	}

	/**
	 * Sends the reset-adjustment command with no parameter and requires ok.
	 */
	public void removeAdjustmentSettings() throws DeviceAPIException {

		LOGGER.info("removing adjustment settings...");
		
		String cmd = PipetmanCommand.RESET_ADJUSTMENT.getCommand();
		checkResp(sendBasicCommand(cmd), cmd, "remove adjustment settings");
		
		LOGGER.info("adjustment settings removed");
	}
	
	/**
	 * After the device acknowledges the erase, the USB implementation closes the connection
	 * through the inherited close(), as setPipetteModel and setActuatorType do.
	 */
	public void eraseAllSettings() throws DeviceAPIException {

		LOGGER.info("erasing all settings...");
		
		String cmd = PipetmanCommand.ERASE_ALL_CONFIGURATION_PARAMETERS.getCommand();
		checkResp(sendBasicCommand(cmd), cmd, "erase all settings");
		
		LOGGER.info("all settings erased");
		
		if (apiImplType == APIImplType.USB) {

			LOGGER.info("closing required for implType {}", new Object[]{apiImplType});
			close();
		}
	}

	/**
	 * Maps the reply with BeepStatus.forValue, and an unknown reply raises an exception.
	 */
	public BeepStatus getButtonBeepStatus() throws DeviceAPIException {

		LOGGER.info("getting button beep status...");
		String resp = sendBasicCommand(PipetmanCommand.BUTTON_BEEPER.getCommand());
		BeepStatus beepStatus = BeepStatus.forValue(resp);
		if (beepStatus == null) {
			throw new DeviceAPIException(String.format("no beep status available for resp %s", resp));
		}
		return beepStatus;
	}

	/**
	 * The button beeper command takes its value after "=", unlike setBeeperStatus below.
	 */
	public void setButtonBeepStatus(BeepStatus beepStatus) throws DeviceAPIException {

		if (beepStatus == null) {
			throw new DeviceAPIException("button beep status must be NOT null");
		}
		
		LOGGER.info("setting button beep status {} ...", new Object[]{beepStatus});
		
		String cmd = buildSetCommand(PipetmanCommand.BUTTON_BEEPER.getCommand(), true, beepStatus.getValue());			
		checkResp(sendBasicCommand(cmd), cmd, "button beep status");
		
		LOGGER.info("button beep status {} set", new Object[]{beepStatus});
	}

	/**
	 * Uses the BEEPER command with the status value appended directly, with no "=" in between. The
	 * same BeepStatus values are used as for the button beeper.
	 */
	public void setBeeperStatus(BeepStatus beepStatus) throws DeviceAPIException {

		if (beepStatus == null) {
			throw new DeviceAPIException("beeper status must be NOT null");
		}
		
		LOGGER.info("setting beeper status {} ...", new Object[]{beepStatus});
		
		String cmd = buildSetCommand(PipetmanCommand.BEEPER.getCommand(), false, beepStatus.getValue());
		checkResp(sendBasicCommand(cmd), cmd, "beeper status");
		
		LOGGER.info("beeper status {} set", new Object[]{beepStatus});
	}

	/**
	 * Returns the last activated button as mapped by ButtonType.forValue; an unmapped reply raises
	 * an exception.
	 */
	public ButtonType getLastActivatedButtonType() throws DeviceAPIException {

		LOGGER.info("getting last activated button type...");
		String resp = sendBasicCommand(PipetmanCommand.LAST_ACTIVATED_BUTTON.getCommand());
		ButtonType buttonType = ButtonType.forValue(resp);
		if (buttonType == null) {
			throw new DeviceAPIException(String.format("no button type available for response %s", resp));
		}
		return buttonType;
	}

	/**
	 * Sends the sleep command with no parameter and requires an ok acknowledgement.
	 */
	public void setSleepMode() throws DeviceAPIException {
		
		LOGGER.info("setting sleep mode...");
		
		String cmd = PipetmanCommand.SLEEP_MODE.getCommand();
		checkResp(sendBasicCommand(cmd), cmd, "sleep mode");
		
		LOGGER.info("sleep mode set");
	}

	/**
	 * Two separate integer queries fill the main-switch count and then the menu-switch count; the
	 * first bad reply aborts the call.
	 */
	public ButtonActivationCounter getButtonActivationCounter() throws DeviceAPIException {

		LOGGER.info("getting button activation counter...");
		
		ButtonActivationCounter buttonActivationCounter = new ButtonActivationCounter();

		{
			String resp = sendBasicCommand(PipetmanCommand.NB_MAIN_SWITCH_ACTIVATION.getCommand());
			try {
				buttonActivationCounter.setOnMain(Integer.parseInt(resp));
				LOGGER.info("onMain = {}", new Object[]{buttonActivationCounter.getOnMain()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for button activation counter (on main) : resp=%s", resp));
			}
		}
		
		{
			String resp = sendBasicCommand(PipetmanCommand.NB_MENU_SWITCH_ACTIVATION.getCommand());
			try {
				buttonActivationCounter.setOnMenu(Integer.parseInt(resp));
				LOGGER.info("onMenu = {}", new Object[]{buttonActivationCounter.getOnMenu()});
			} catch (NumberFormatException nfe) {
				throw new DeviceAPIException(String.format("receiving a non-integer response for button activation counter (on menu) : resp=%s", resp));
			}
		}

		return buttonActivationCounter;
	}

	/**
	 * Writes the main count before the menu count, each as decimal text after "=".
	 */
	public void setButtonActivationCounter(ButtonActivationCounter buttonActivationCounter) throws DeviceAPIException {

		LOGGER.info("setting button activation counter {} ...", new Object[]{buttonActivationCounter});
		
		{
			String cmd = buildSetCommand(PipetmanCommand.NB_MAIN_SWITCH_ACTIVATION.getCommand(), true, String.valueOf(buttonActivationCounter.getOnMain()));
			checkResp(sendBasicCommand(cmd), cmd, "main button activation counter");
			
			LOGGER.info("button activation counter (on main) {} set", new Object[]{buttonActivationCounter.getOnMain()});
		}
		
		{
			String cmd = buildSetCommand(PipetmanCommand.NB_MENU_SWITCH_ACTIVATION.getCommand(), true, String.valueOf(buttonActivationCounter.getOnMenu()));
			checkResp(sendBasicCommand(cmd), cmd, "menu button activation counter");
			
			LOGGER.info("button activation counter (on menu) {} set", new Object[]{buttonActivationCounter.getOnMenu()});
		}
	}

	/**
	 * Sends the initialisation command and requires ok. getActuatorPosition reports "?" until the
	 * piston has been initialised.
	 */
	public void initializePiston() throws DeviceAPIException {

		LOGGER.info("initializing piston...");
		
		String cmd = PipetmanCommand.PISTON_INITIALIZATION.getCommand();
		checkResp(sendBasicCommand(cmd), cmd, "initialize piston");
		
		LOGGER.info("piston initialized");
	}

	public ActuatorStatus getActuatorStatus() throws DeviceAPIException {

		LOGGER.info("getting actuator status...");
		
		String resp = sendBasicCommand(PipetmanCommand.ACTUATOR_STATUS.getCommand());
		ActuatorStatus actuatorStatus = ActuatorStatus.forValue(resp);
		if (actuatorStatus == null) {
			throw new DeviceAPIException(String.format("no actuator status available for response %s", resp));
		}
		return actuatorStatus;
	}

	/**
	 * The return type is boxed so that the "?" reply can be returned as null, meaning the piston
	 * is not initialised. Callers must handle null. Any other non-integer reply raises an
	 * exception.
	 */
	public Integer getActuatorPosition() throws DeviceAPIException {

		LOGGER.info("getting actuator position...");
		
		String resp = sendBasicCommand(PipetmanCommand.ACTUATOR_POSITION.getCommand());

		if (resp.equals("?")) {

			LOGGER.info("position is '?' : piston not initialized");
			return null;
		} 
		
		try {
			return Integer.parseInt(resp);
		} catch (NumberFormatException nfe) {
			throw new DeviceAPIException(String.format("receiving a non-integer response for actuator position : resp=%s", resp));
		}
	}

	/**
	 * The position is appended directly to the command text without "=", so position 250 on
	 * command text P becomes "P250".
	 */
	public void setActuatorPosition(int actuatorPosition) throws DeviceAPIException {

		LOGGER.info("setting actuator position {} ...", new Object[]{actuatorPosition});
		
		String cmd = buildSetCommand(PipetmanCommand.ACTUATOR_POSITION.getCommand(), false, String.valueOf(actuatorPosition));
		checkResp(sendBasicCommand(cmd), cmd, "actuator position");
		
		LOGGER.info("actuator position {} set", new Object[]{actuatorPosition});
	}
	
	/**
	 * The acceleration current is sent as decimal text after "="; there is no range check in this
	 * class.
	 */
	public void setActuatorAccelerationCurrent(int acceleration) throws DeviceAPIException {

		LOGGER.info("setting actuator acceleration {} ...", new Object[]{acceleration});
		
		String cmd = buildSetCommand(PipetmanCommand.ACTUATOR_ACCELERATION_CURRENT.getCommand(), true, String.valueOf(acceleration));
		checkResp(sendBasicCommand(cmd), cmd, "actuator acceleration current");
		
		LOGGER.info("actuator acceleration {} set", new Object[]{acceleration});
	}

	/**
	 * Sends the current as decimal text after "=" and requires ok.
	 */
	public void setActuatorCurrent(int current) throws DeviceAPIException {

		LOGGER.info("setting actuator current {} ...", new Object[]{current});
		
		String cmd = buildSetCommand(PipetmanCommand.ACTUATOR_CURRENT.getCommand(), true, String.valueOf(current));
		checkResp(sendBasicCommand(cmd), cmd, "actuator current");
		
		LOGGER.info("actuator current {} set", new Object[]{current});
	}

	/**
	 * Like setActuatorPosition, the origin position is appended without "=".
	 */
	public void setActuatorOriginPosition(int actuatorOriginPosition) throws DeviceAPIException {

		LOGGER.info("setting actuator origin position {} ...", new Object[]{actuatorOriginPosition});
		
		String cmd = buildSetCommand(PipetmanCommand.ACTUATOR_ORIGIN_POSITION.getCommand(), false, String.valueOf(actuatorOriginPosition));
		checkResp(sendBasicCommand(cmd), cmd, "actuator origin position");
		
		LOGGER.info("actuator origin position {} set", new Object[]{actuatorOriginPosition});
	}
	
	/**
	 * Sent after "=" as decimal text; the device validates the value by answering ok or not.
	 */
	public void setActuatorSpeed(int actuatorSpeed) throws DeviceAPIException {

		LOGGER.info("setting actuator speed {} ...", new Object[]{actuatorSpeed});
		
		String cmd = buildSetCommand(PipetmanCommand.ACTUATOR_SPEED.getCommand(), true, String.valueOf(actuatorSpeed));
		checkResp(sendBasicCommand(cmd), cmd, "actuator speed");
		
		LOGGER.info("actuator speed {} set", new Object[]{actuatorSpeed});
	}

	/**
	 * Only the exact reply "0" gives false. Every other reply, including "1" or text with
	 * whitespace, gives true.
	 */
	public boolean getActuatorHoldingCurrent() throws DeviceAPIException {

		LOGGER.info("getting actuator holding current...");
		
		String resp = sendBasicCommand(PipetmanCommand.ACTUATOR_HOLDING_CURRENT.getCommand());
		return !resp.equals("0");
	}

	/**
	 * The flag is encoded as "1" or "0", the same values getActuatorHoldingCurrent reads back.
	 */
	public void setActuatorHoldingCurrent(boolean actuatorHoldingCurrent) throws DeviceAPIException {

		LOGGER.info("setting actuator holding current {} ...", new Object[]{actuatorHoldingCurrent});
		
		String cmd = buildSetCommand(PipetmanCommand.ACTUATOR_HOLDING_CURRENT.getCommand(), true, actuatorHoldingCurrent ? "1" : "0");
		checkResp(sendBasicCommand(cmd), cmd, "actuator holding current");
		
		LOGGER.info("actuator holding current {} set", new Object[]{actuatorHoldingCurrent});
	}

	/**
	 * The reply is parsed as an int with no unit conversion.
	 */
	public int getAccelerationTickTime() throws DeviceAPIException {

		LOGGER.info("getting acceleration tick time...");
		
		String resp = sendBasicCommand(PipetmanCommand.ACCELERATION_TICK_TIME.getCommand());
		try {
			return Integer.parseInt(resp);
		} catch (NumberFormatException nfe) {
			throw new DeviceAPIException(String.format("receiving a non-integer response for acceleration tick time : resp=%s", resp));
		}
	}

	/**
	 * The tick time is sent after "=" as decimal text.
	 */
	public void setAccelerationTickTime(int accelerationTickTime) throws DeviceAPIException {

		LOGGER.info("setting acceleration tick time {} ...", new Object[]{accelerationTickTime});
		
		String cmd = buildSetCommand(PipetmanCommand.ACCELERATION_TICK_TIME.getCommand(), true, String.valueOf(accelerationTickTime));
		checkResp(sendBasicCommand(cmd), cmd, "acceleration tick time");
		
		LOGGER.info("acceleration tick time {} set", new Object[]{accelerationTickTime});
	}

	/**
	 * The reply is parsed as an int without trimming; failures are rethrown with the reply.
	 */
	public int getSpeedIncrementPerTick() throws DeviceAPIException {

		LOGGER.info("getting speed increment per tick...");
		
		String resp = sendBasicCommand(PipetmanCommand.SPEED_INCREMENT_PER_TICK.getCommand());
		try {
			return Integer.parseInt(resp);
		} catch (NumberFormatException nfe) {
			throw new DeviceAPIException(String.format("receiving a non-integer response for speed increment per tick : resp=%s", resp));
		}
	}

	/**
	 * The increment is sent as decimal text after "=" and must be acknowledged with ok.
	 */
	public void setSpeedIncrementPerTick(int speedIncrementPerTick) throws DeviceAPIException {

		LOGGER.info("setting speed increment per tick {} ...", new Object[]{speedIncrementPerTick});
		
		String cmd = buildSetCommand(PipetmanCommand.SPEED_INCREMENT_PER_TICK.getCommand(), true, String.valueOf(speedIncrementPerTick));
		checkResp(sendBasicCommand(cmd), cmd, "speed increment per tick");
		
		LOGGER.info("speed increment per tick {} set", new Object[]{speedIncrementPerTick});
	}

	/**
	 * This is a read, but it uses buildSetCommand to append the index directly, so index 3 on
	 * command text R becomes "R3". The reply is parsed by RecordAdjustmentLogBuilder, and no range
	 * check on the index is done here.
	 */
	public RecordAdjustmentLog getRecordAdjustmentLog(int index) throws DeviceAPIException {

		LOGGER.info("getting record adjustment log {} ...", new Object[]{
				index
				});
		
		return RecordAdjustmentLogBuilder.fromString(sendBasicCommand(buildSetCommand(PipetmanCommand.RECORD_ADJUSTMENT_LOG.getCommand(), false, String.valueOf(index))));
	}

	/**
	 * Sends the records-log command with no parameter and requires ok.
	 */
	public void saveRecordAdjustmentLog() throws DeviceAPIException {

		LOGGER.info("saving record adjustment logs...");
		
		String cmd = PipetmanCommand.RECORDS_LOG.getCommand();
		checkResp(sendBasicCommand(cmd), cmd, "save record adjustment log");
		
		LOGGER.info("record adjustment logs saved");
	}

	/**
	 * Sends a single erase command for all logs and requires ok.
	 */
	public void eraseAllRecordLogs() throws DeviceAPIException {

		LOGGER.info("erasing all record logs...");
		
		String cmd = PipetmanCommand.ERASE_ALL_LOGS_RECORDS.getCommand();
		checkResp(sendBasicCommand(cmd), cmd, "erase all record logs");
		
		LOGGER.info("all record logs erased");
	}

	/**
	 * The mode is sent as one comma-separated value appended without "=": the volume formatted for
	 * the current model, then the aspirate speed and the dispense speed values. Speed values 2 and
	 * 3 give "<volume>,2,3". The model is fetched first for the formatting.
	 */
	public void setPipetMode(PipetMode pipetMode) throws DeviceAPIException {

		if (pipetMode == null) {
			throw new DeviceAPIException("PipetMode must be NOT null");
		}
		
		LOGGER.info("setting PIPET mode {} ...", new Object[]{pipetMode});
		
		PipetteModel model = getPipetteModel();
		
		LOGGER.info("model = {}", model);
		
		String value = String.format("%s,%s,%s", VolumeFormatter.format(pipetMode.getVolume(), model), String.valueOf(pipetMode.getAspirateSpeed().getValue()), String.valueOf(pipetMode.getDispenseSpeed().getValue()));
		
		String cmd = buildSetCommand(PipetmanCommand.PIPETTE.getCommand(), false, value);
		checkResp(sendBasicCommand(cmd), cmd, "pipet mode");
		
		LOGGER.info("PIPET mode {} set", new Object[]{pipetMode});
	}

	/**
	 * Four fields in this order: aliquot volume formatted for the model, number of aliquots,
	 * aspirate speed value, and dispense speed value. 12 aliquots with speeds 1 and 2 give
	 * "<volume>,12,1,2".
	 */
	public void setRepetitiveMode(RepetitiveMode repetitiveMode) throws DeviceAPIException {

		if (repetitiveMode == null) {
			throw new DeviceAPIException("RepetitiveMode must be NOT null");
		}
		
		LOGGER.info("setting REPETITIVE mode {} ...", new Object[]{repetitiveMode});
		
		PipetteModel model = getPipetteModel();
		
		LOGGER.info("model = {}", model);
		
		String value = String.format("%s,%s,%s,%s", VolumeFormatter.format(repetitiveMode.getVolumeOfAliquot(), model), String.valueOf(repetitiveMode.getNumberOfAliquot()), String.valueOf(repetitiveMode.getAspirateSpeed().getValue()), String.valueOf(repetitiveMode.getDispenseSpeed().getValue()));
		
		String cmd = buildSetCommand(PipetmanCommand.REPETITIVE.getCommand(), false, value);
		checkResp(sendBasicCommand(cmd), cmd, "repetitive mode");
		
		LOGGER.info("REPETITIVE mode {} set", new Object[]{repetitiveMode});
	}

	/**
	 * Six comma-separated fields in this order: the four volumes, each formatted for the model,
	 * then the aspirate speed and the dispense speed values. The whole value is appended to the
	 * MIX command without "=".
	 */
	public void setMixMode(MixMode mixMode) throws DeviceAPIException {

		if (mixMode == null) {
			throw new DeviceAPIException("MixMode must be NOT null");
		}
		
		LOGGER.info("setting MIX mode {} ...", new Object[]{mixMode});
		
		PipetteModel model = getPipetteModel();
		
		LOGGER.info("model = {}", new Object[]{model});
		
		String value = String.format("%s,%s,%s,%s,%s,%s",
				VolumeFormatter.format(mixMode.getVolume1(), model),
				VolumeFormatter.format(mixMode.getVolume2(), model),
				VolumeFormatter.format(mixMode.getVolume3(), model),
				VolumeFormatter.format(mixMode.getVolumeMix(), model),
				String.valueOf(mixMode.getAspirateSpeed().getValue()),
				String.valueOf(mixMode.getDispenseSpeed().getValue())
				);
		
		String cmd = buildSetCommand(PipetmanCommand.MIX.getCommand(), false, value);
		checkResp(sendBasicCommand(cmd), cmd, "mix mode");
		
		LOGGER.info("MIX mode {} set", new Object[]{mixMode});
	}

	/**
	 * Same three-field layout as setPipetMode (volume, aspirate speed, dispense speed), but sent
	 * on the REVERSE command.
	 */
	public void setReverseMode(ReverseMode reverseMode) throws DeviceAPIException {

		if (reverseMode == null) {
			throw new DeviceAPIException("ReverseMode must be NOT null");
		}
		
		LOGGER.info("setting REVERSE mode {} ...", new Object[]{reverseMode});
		
		PipetteModel model = getPipetteModel();
		
		LOGGER.info("model = {}", new Object[]{model});
		
		String value = String.format("%s,%s,%s", VolumeFormatter.format(reverseMode.getVolume(), model), String.valueOf(reverseMode.getAspirateSpeed().getValue()), String.valueOf(reverseMode.getDispenseSpeed().getValue()));
		
		String cmd = buildSetCommand(PipetmanCommand.REVERSE.getCommand(), false, value);
		checkResp(sendBasicCommand(cmd), cmd, "reverse mode");
		
		LOGGER.info("REVERSE mode {} set", new Object[]{reverseMode});
	}

	/**
	 * The for-each expression runs once, so the model is read a single time before ProtocolHelper
	 * turns it and the protocol into commands. Each command is sent on the protocol-transfer
	 * channel and must answer ok, and the loop stops at the first failure, leaving earlier
	 * commands already sent.
	 */
	public void downloadProtocol(Protocol protocol) throws DeviceAPIException {

		LOGGER.info("downloading a protocol...");
		LOGGER.info("protocol is {}", new Object[]{protocol});
		
		for (String command : ProtocolHelper.generateCommands(getPipetteModel(), protocol)) {

			String resp = sendTransferProtocolCommand(command);
			checkResp(resp, command, "downloading protocol");
		}
		
		LOGGER.info("protocol downloaded");
	}

	/**
	 * The identifier is sent as "position,timestamp,name" appended without "=". Position 2,
	 * timestamp 100 and name "Mix" give "2,100,Mix" after the command text.
	 */
	public void eraseProtocol(ProtocolIdentifier protocolIdentifier) throws DeviceAPIException {

		if (protocolIdentifier == null) {
			throw new DeviceAPIException("protocol identifier must be NOT null");
		}
		
		LOGGER.info("erasing protocol {} ...", new Object[]{protocolIdentifier});
		
		String cmd = buildSetCommand(PipetmanCommand.ERASE_PROTOCOL.getCommand(), false, String.format("%s,%s,%s", protocolIdentifier.getPosition(), protocolIdentifier.getTimestamp(), protocolIdentifier.getName()));
		checkResp(sendBasicCommand(cmd), cmd, "erase protocol");
		
		LOGGER.info("protocol {} erased", new Object[]{protocolIdentifier});
	}

	/**
	 * The single reply listing all protocols is split into identifiers by
	 * ProtocolIdentifiersBuilder.
	 */
	public Collection<ProtocolIdentifier> getAllPipetteProtocols() throws DeviceAPIException {

		LOGGER.info("getting all protocol identifiers...");
		
		return ProtocolIdentifiersBuilder.fromString(sendBasicCommand(PipetmanCommand.ALL_PROTOCOL.getCommand()));
	}

	/**
	 * The BSL status reply must pass checkDFUResp and carry exactly two data fields: the first is
	 * the USB status and the second the BLE status, each parsed as an int and mapped by
	 * ComponentStatus.forValue. Data ["1","0"] give USB forValue(1) and BLE forValue(0).
	 */
	public Map<ComponentType, ComponentStatus> getComponentsStatus() throws DeviceAPIException {
		
		LOGGER.info("get status of components...");

		String cmd = PipetmanCommand.BSL_STATUS.getCommand();
		String resp = sendBasicCommand(cmd);		
		String[] values = checkDFUResp(resp, cmd, "get BSL status", PipetmanCommand.BSL_STATUS);
		try {
			if (values == null || values.length != 2) {
				throw new DeviceAPIException("invalid length");
			}
			Map<ComponentType, ComponentStatus> result = new HashMap<ComponentType, ComponentStatus>();
			result.put(ComponentType.USB, ComponentStatus.forValue(Integer.parseInt(values[0])));
			result.put(ComponentType.BLE, ComponentStatus.forValue(Integer.parseInt(values[1])));
			return result;
		} catch (Throwable t) {
			throw new DeviceAPIException(String.format("received data are invalid, impossible to determine components status from response (%s) : %s", resp, t.getMessage()));
		}
	}

	/**
	 * The command text gets a "," and then the component value, so a component whose getValue() is
	 * 1 gives "<command>,1". The structured reply must be OK and echo BSL_ACTIVATION, and its data
	 * fields are ignored.
	 */
	public void activateBootloader(ComponentType component) throws DeviceAPIException {

		if (component == null) {
			throw new DeviceAPIException("component type must be NOT null");
		}
		
		LOGGER.info("activating bootloader for component type {} ...", new Object[]{component});
		
		{
			String cmd = buildSetCommand(PipetmanCommand.BSL_ACTIVATION.getCommand() + ",", false, String.valueOf(component.getValue()));
			String resp = sendBasicCommand(cmd);
			checkDFUResp(resp, cmd, "activate bootloader", PipetmanCommand.BSL_ACTIVATION);
		}
		
		LOGGER.info("bootloader for component {} activated", new Object[]{component});
	}

	/**
	 * Runs the full update sequence: argument checks, transport check, DFU-mode check, loading the
	 * file, erasing, programming each chunk, verifying, and leaving the bootloader. Any failed
	 * step throws, and the steps after it are not run.
	 */
	public void downloadFirmware(ComponentType component, File firmware) throws DeviceAPIException {

		if (component == null) {
			throw new DeviceAPIException("component type must be NOT null");
		}
		
		if (firmware == null) {
			throw new DeviceAPIException("firmware must be NOT null");
		}
		
		// A BLE component cannot be updated while this instance talks over BLE_BG or BLE_MAC. The
		// USB component passes this check on any implementation type.
		if (component == ComponentType.BLE && Arrays.asList(APIImplType.BLE_BG, APIImplType.BLE_MAC).contains(apiImplType)) {
			
			throw new DeviceAPIException("impossible to update BLE firmware from BLE communication");
		}
		
		{
			LOGGER.info("checking status of component type {} ...", new Object[]{component});
			
			// This method does not activate the bootloader itself; it proceeds only if the status
			// query already reports DFU_MODE for the component. A component missing from the map
			// gives null, which also fails the check.
			Map<ComponentType, ComponentStatus> status = getComponentsStatus();
			
			LOGGER.info("status of component type {} is {}", new Object[]{component, status.get(component)});
			
			if (status.get(component) != ComponentStatus.DFU_MODE) {
				
				throw new DeviceAPIException(String.format("impossible to update component %s : its status is %s", component, status.get(component)));
			}
		}

		List<FirmwareData> l = null;

		{
			LOGGER.info("loading firmware from file...");
			// The file is loaded into FirmwareData chunks before the erase, so a file that fails
			// to load leaves the device memory untouched.
			l = FirmwareLoader.load(component, firmware);
		}

		{
			LOGGER.info("erasing memory for component type {} ...", new Object[]{component});
			
			// The erase must come before programming. It uses the same "command,value" form as
			// activateBootloader and requires an OK reply echoing ERASE.
			String cmd = buildSetCommand(PipetmanCommand.ERASE.getCommand() + ",", false, String.valueOf(component.getValue()));
			String resp = sendBasicCommand(cmd);
			checkDFUResp(resp, cmd, "erase memory", PipetmanCommand.ERASE);
			
			LOGGER.info("memory for component {} erased", new Object[]{component});
		}

		{
			LOGGER.info("programming firmware...");
			
			// Chunks are sent in list order, each in its own PROGRAM exchange on the DFU channel.
			for (FirmwareData data : l) {

				// nbTry counts failed attempts for the current chunk only, and the exception comes
				// once it exceeds 3, so each chunk is tried at most four times. Three failures
				// followed by a success continue to the next chunk, while a fourth failure throws
				// with nbTry=4.
				int nbTry = 0;
				boolean success = false;

				do {

					try {

						String cmd = buildSetCommand(PipetmanCommand.PROGRAM.getCommand() + ",", false, String.valueOf(component.getValue()));
						byte[] fwData = FirmwareDataHelper.toBytes(data);

						// The payload is the PROGRAM command text, ",", the component value, ",",
						// and then the raw chunk bytes. A component value 1 gives "<PROGRAM>,1,"
						// followed by the binary data.
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						os.write(cmd.getBytes());
						os.write(",".getBytes());
						os.write(fwData);

						byte[] payload = os.toByteArray();
						String resp = sendDFUTransferCommand(payload);
						// The payload is quoted as hex in error messages because it contains
						// binary bytes. The reply must be OK and echo PROGRAM.
						checkDFUResp(resp, ByteHelper.toHexString(payload), "firmware program", PipetmanCommand.PROGRAM);
						success = true;

					} catch (Throwable t) {

						nbTry++;

						if (nbTry > 3) {

							throw new DeviceAPIException(String.format("sending a PROGRAM request failed : nbTry=%s, reason=(%s)", nbTry, t.getMessage()));
						}
					}
				} while (!success);
			}
		}

		{
			LOGGER.info("verifying firmware for component type {} ...", new Object[]{component});
			
			// Verification runs only after every chunk has been programmed, and it needs an OK
			// reply echoing VERIFY.
			String cmd = buildSetCommand(PipetmanCommand.VERIFY.getCommand() + ",", false, String.valueOf(component.getValue()));
			String resp = sendBasicCommand(cmd);
			checkDFUResp(resp, cmd, "verify firmware", PipetmanCommand.VERIFY);
			
			LOGGER.info("firmware for component {} verified", new Object[]{component});
		}
		
		{
			LOGGER.info("exiting bootloader mode...");
			
			// END is sent bare, without a component value, and is reached only when verification
			// passed.
			String cmd = PipetmanCommand.END.getCommand();
			String resp = sendBasicCommand(cmd);
			checkDFUResp(resp, cmd, "exit bootloader", PipetmanCommand.END);
			
			LOGGER.info("bootloader exited");
		}
	}

	/**
	 * Wraps the raw bytes in a DataParameter for the DFU channel. Unlike the other two senders, it
	 * logs nothing, since the payload is binary.
	 */
	private String sendDFUTransferCommand(byte[] payload) throws DeviceAPIException {
    
		return readString(PipetteData.DFU_TRANSFER, new DataParameter(payload));
    }

	/**
	 * Used only by downloadProtocol. It sends on the protocol-transfer channel rather than the
	 * basic-command channel.
	 */
	private String sendTransferProtocolCommand(String command) throws DeviceAPIException {
    
		LOGGER.info("sending command {} ...", new Object[]{command});
		return readString(PipetteData.TRANSFER_PROTOCOL, new StringParameter(command));
    }
	
	/**
	 * The common path for nearly all commands: logs the command text, then reads the reply from
	 * the basic-command channel through the inherited readString.
	 */
	private String sendBasicCommand(String command) throws DeviceAPIException {

		LOGGER.info("sending command {} ...", new Object[]{command});
		return readString(PipetteData.BASIC_COMMAND, new StringParameter(command));
	}
	
	/**
	 * withEqual chooses between "C=5" (true) and "C5" (false) for command text C and parameter 5.
	 * The callers pass false for commands whose value follows the command text directly, including
	 * the bootloader commands that already end in ",".
	 */
	private String buildSetCommand(String command, boolean withEqual, String param) {
		return command + (withEqual ? "=" : "") + param;
	}
	
	/**
	 * extCmd is only a readable label for the message, while cmd is the exact text that was sent,
	 * so failures show both.
	 */
	private void checkResp(String resp, String cmd, String extCmd) throws DeviceAPIException {

    	if (!isOK(resp)) {
    		throw new DeviceAPIException(String.format("sending (%s) failed : cmd=(%s), resp=(%s)", extCmd, cmd, resp));
    	}
	}

	/**
	 * The reply is parsed by BSLRespBuilder and is accepted only if its status is OK and its
	 * echoed command equals the expected one. It then returns the reply's data fields. Parser
	 * errors and both of these checks are caught by the Throwable handler and rethrown as one
	 * exception carrying the label, the command, the raw reply and the cause message.
	 */
	private String[] checkDFUResp(String resp, String cmd, String extCmd, PipetmanCommand pipetmanCommand) throws DeviceAPIException {

		try {

			BSLResp bslResp = BSLRespBuilder.fromString(resp);

	    	if (BSLRespStatus.OK != bslResp.getStatus()) {

	    		throw new DeviceAPIException(String.format("error code is %s", bslResp.getErrorCode()));
	    	}
			
	    	if (pipetmanCommand != bslResp.getCmd()) {

	    		throw new DeviceAPIException(String.format("expected command (%s) but returned command is (%s)", pipetmanCommand, bslResp.getCmd()));
	    	}

	    	return bslResp.getData();

		} catch (Throwable t) {
			throw new DeviceAPIException(String.format("sending (%s) failed : cmd=(%s), resp=(%s); description : %s", extCmd, cmd, resp, t.getMessage()));
		}
	}

    /**
     * The reply is trimmed and lower-cased before comparison, so "OK" and " ok\r\n" both pass,
     * while "okay" or "ok!" fail.
     */
    private boolean isOK(String s) {

        return s.trim().toLowerCase().equals("ok");
    }

}
