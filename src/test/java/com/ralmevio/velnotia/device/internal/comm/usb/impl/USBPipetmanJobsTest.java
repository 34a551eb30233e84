/*
 * Runs each USB Pipetman job through USBConnectorImpl and the USBPipetmanAPI it opens, against a
 * UsbPipette serving a pseudo-terminal port. Every test starts its own UsbPipette in a per-test
 * folder and opens a new API, and @After closes the API before the device. No value written in one
 * test reaches another, and each test starts from the device's defaults. Results are checked
 * through API getters and also straight on the device (getMode, getTuning, getProtocol, readFlash)
 * where the API has no getter or the wire form matters. The s3 helper builds S3 records for the
 * firmware tests here and in BLED112ConnectorTest.
 */
package com.ralmevio.velnotia.device.internal.comm.usb.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralmevio.velnotia.device.api.comm.usb.USBConnector;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.ActuatorStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.ActuatorType;
import com.ralmevio.velnotia.device.api.model.pipetman.AspirateSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.BeepStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.ButtonActivationCounter;
import com.ralmevio.velnotia.device.api.model.pipetman.ButtonType;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentType;
import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.LockConfigStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.MaintenanceConfig;
import com.ralmevio.velnotia.device.api.model.pipetman.MaintenanceDate;
import com.ralmevio.velnotia.device.api.model.pipetman.MixMode;
import com.ralmevio.velnotia.device.api.model.pipetman.Month;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetMode;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetmanMIdentifier;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModel;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModelType;
import com.ralmevio.velnotia.device.api.model.pipetman.ProtocolIdentifier;
import com.ralmevio.velnotia.device.api.model.pipetman.RecordAdjustmentLog;
import com.ralmevio.velnotia.device.api.model.pipetman.RepetitiveMode;
import com.ralmevio.velnotia.device.api.model.pipetman.ReverseMode;
import com.ralmevio.velnotia.device.api.model.pipetman.ServiceAlertStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.StrokeAdjustment;
import com.ralmevio.velnotia.device.api.model.pipetman.VolumeAdjustment;
import com.ralmevio.velnotia.device.api.model.protocol.AspireNormalTask;
import com.ralmevio.velnotia.device.api.model.protocol.AspireTask;
import com.ralmevio.velnotia.device.api.model.protocol.BeeperTask;
import com.ralmevio.velnotia.device.api.model.protocol.DispenseAllTask;
import com.ralmevio.velnotia.device.api.model.protocol.DispenseTask;
import com.ralmevio.velnotia.device.api.model.protocol.LoopTask;
import com.ralmevio.velnotia.device.api.model.protocol.MixTask;
import com.ralmevio.velnotia.device.api.model.protocol.Protocol;
import com.ralmevio.velnotia.device.api.model.protocol.PurgeTask;
import com.ralmevio.velnotia.device.api.model.protocol.RepetitiveTask;
import com.ralmevio.velnotia.device.api.model.protocol.ReverseTask;
import com.ralmevio.velnotia.device.api.model.protocol.WaitForUserActionTask;
import com.ralmevio.velnotia.device.api.model.protocol.WaitTask;
import com.ralmevio.velnotia.device.api.pipette.pipetman.USBPipetmanAPI;
import com.ralmevio.velnotia.device.internal.tools.serial.SerialDeviceInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.UsbPipette;

/**
 * The USB Pipetman jobs, each through USBConnectorImpl and USBPipetmanAPIImpl on the USB pipette stand-in (a socat
 * pseudo-terminal), as DeviceAPIManager hands the connector on once discovery has named the port.
 */
public class USBPipetmanJobsTest {

    /**
     * Per test, unlike the class-wide folder of the BLE test, so each test's tty folder and s19
     * file are new.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UsbPipette pipette;
    private USBPipetmanAPI api;

    @Before
    public void connect() throws Exception {
        pipette = UsbPipette.start(tmp.newFolder("tty").toPath());
        SerialDeviceInfo info = new SerialDeviceInfo();
        info.setName("Pipetman");
        info.setPort(pipette.getPort());
        USBConnector connector = new USBConnectorImpl(info);
        assertEquals(pipette.getPort(), connector.getPort());
        api = connector.open();
    }

    @After
    public void close() {
        // api is still null when open threw in connect; the UsbPipette is closed in any case.
        if (api != null) {
            api.close();
        }
        pipette.close();
    }

    @Test
    public void identity() throws Exception {
        PipetmanMIdentifier m = api.getPipetmanMIdentifier();
        assertEquals(new PipetteModel(PipetteModelType.SINGLE, 200), m.getModel());
        assertEquals("V2.10", m.getFirmwareVersion());
        // The full identifier is expected to equal the M identifier for this device.
        assertEquals(m, api.getPipetmanFullIdentifier());

        api.setSerialNumber("VL99001");
        assertEquals("VL99001", api.getSerialNumber());

        // the USB API closes its port after a model change; the next command opens it again
        api.setPipetteModel(new PipetteModel(PipetteModelType.EIGHT_CHANNELS, 300));
        assertEquals(new PipetteModel(PipetteModelType.EIGHT_CHANNELS, 300), api.getPipetteModel());

        assertEquals(ActuatorType.MOONS, api.getActuatorType());
        api.setActuatorType(ActuatorType.HSI);
        assertEquals(ActuatorType.HSI, api.getActuatorType());
        assertEquals(ActuatorStatus.STOPPED, api.getActuatorStatus());
        assertEquals(ButtonType.MAIN, api.getLastActivatedButtonType());

        Map<ComponentType, ComponentStatus> status = api.getComponentsStatus();
        assertEquals(ComponentStatus.RUNNING_FIRMWARE, status.get(ComponentType.USB));
        assertEquals(ComponentStatus.RUNNING_FIRMWARE, status.get(ComponentType.BLE));
    }

    @Test
    public void maintenance() throws Exception {
        MaintenanceConfig mc = api.getMaintenanceConfiguration();
        assertEquals(new MaintenanceDate(12, Month.MARCH, 2024), mc.getLastMaintenanceDate());
        assertEquals(15230, mc.getTotalNbOfCycles());

        MaintenanceConfig changed = new MaintenanceConfig();
        changed.setLastMaintenanceDate(new MaintenanceDate(5, Month.JANUARY, 2025));
        changed.setTotalNbOfCycles(16000);
        changed.setNbCycleBeforeNextService(10000);
        changed.setNbWeekBeforeNextService(52);
        changed.setReadjustmentIndicator(1);
        api.setMaintenanceConfiguration(changed);
        // The whole configuration must come back equal to the object written.
        assertEquals(changed, api.getMaintenanceConfiguration());

        api.setTimeSinceLastService(7);
        assertEquals(7, api.getTimeSinceLastService());

        assertEquals(new ButtonActivationCounter(3104, 412), api.getButtonActivationCounter());
        api.setButtonActivationCounter(new ButtonActivationCounter(0, 1));
        assertEquals(new ButtonActivationCounter(0, 1), api.getButtonActivationCounter());

        // a log records the current stroke and the measured deviation from the factory volumes
        assertNull(api.getRecordAdjustmentLog(1));
        api.saveRecordAdjustmentLog();
        // The stroke values 1204, 6061 and 12088 are the current stroke a fresh device reports in
        // adjustment(), each followed by its deviation.
        assertEquals(new RecordAdjustmentLog(1204, 0.12, 6061, -0.13, 12088, -0.35, 0), api.getRecordAdjustmentLog(1));
        api.eraseAllRecordLogs();
        // Erasing all logs brings slot 1 back to null.
        assertNull(api.getRecordAdjustmentLog(1));
    }

    @Test
    public void adjustment() throws Exception {
        assertEquals(new StrokeAdjustment(1204, 6061, 12088), api.getCurrentStrokeAdjustment());
        api.setCurrentStrokeAdjustment(new StrokeAdjustment(1220, 6070, 12110));
        assertEquals(new StrokeAdjustment(1220, 6070, 12110), api.getCurrentStrokeAdjustment());
        api.setPreadjustmentStroke(new StrokeAdjustment(1200, 6000, 12000));
        assertEquals(new StrokeAdjustment(1200, 6000, 12000), api.getPreadjustmentStroke());

        VolumeAdjustment customer = new VolumeAdjustment(20.5, 100.25, 199.75);
        api.setCustomerVolumeAdjustment(customer);
        assertEquals(customer, api.getCustomerVolumeAdjustment());
        VolumeAdjustment factory = new VolumeAdjustment(20.25, 100.5, 200.0);
        api.setFactoryVolumeAdjustment(factory);
        assertEquals(factory, api.getFactoryVolumeAdjustment());
        // Before it is written, the first factory adjustment still holds the device's defaults of
        // 20, 100 and 200.
        assertEquals(new VolumeAdjustment(20.0, 100.0, 200.0), api.getFirstVolumeFactoryAdjustment());
        api.setFirstVolumeFactoryAdjustment(factory);
        assertEquals(factory, api.getFirstVolumeFactoryAdjustment());

        api.restoreFactoryAdjustmentSettings();
        // Restoring copies the factory values written above into the customer adjustment.
        assertEquals(factory, api.getCustomerVolumeAdjustment());
        api.removeAdjustmentSettings();
        // Removing the settings sets the current stroke to the preadjustment stroke written above.
        // It also sets the customer volumes to 20, 100 and 200, not to the factory values written
        // earlier.
        assertEquals(new StrokeAdjustment(1200, 6000, 12000), api.getCurrentStrokeAdjustment());
        assertEquals(new VolumeAdjustment(20.0, 100.0, 200.0), api.getCustomerVolumeAdjustment());
    }

    @Test
    public void settingsAndModes() throws Exception {
        api.setLockConfigurationStatus(LockConfigStatus.LOCKED);
        assertEquals(LockConfigStatus.LOCKED, api.getLockConfigurationStatus());
        api.setServiceAlertStatus(ServiceAlertStatus.DEACTIVATED);
        assertEquals(ServiceAlertStatus.DEACTIVATED, api.getServiceAlertStatus());
        api.setButtonBeepStatus(BeepStatus.DEACTIVATED);
        assertEquals(BeepStatus.DEACTIVATED, api.getButtonBeepStatus());
        api.setBeeperStatus(BeepStatus.DEACTIVATED);
        // The beeper state has no getter here, so it is read on the device.
        assertFalse(pipette.isBeeperOn());

        api.setVolumeLimit(150.5);
        assertEquals(150.5, api.getVolumeLimit(), 0);
        api.setRepetitiveDiscardStroke(3);
        assertEquals(3, api.getRepetitiveDiscardStroke());
        api.setRepetitiveExtraVolume(7.5);
        assertEquals(7.5, api.getRepetitiveExtraVolume(), 0);

        api.setActuatorAccelerationCurrent(40);
        api.setActuatorCurrent(30);
        api.setActuatorOriginPosition(5);
        api.setActuatorSpeed(12);
        // These four setters have no getters here, so the values are read from the device by its
        // tuning names, in the order set.
        assertEquals(Arrays.asList(40, 30, 5, 12), Arrays.asList(pipette.getTuning("vrefacc"), pipette.getTuning("vref"),
                pipette.getTuning("XS"), pipette.getTuning("vit")));
        api.setActuatorHoldingCurrent(false);
        assertFalse(api.getActuatorHoldingCurrent());
        api.setAccelerationTickTime(25);
        assertEquals(25, api.getAccelerationTickTime());
        api.setSpeedIncrementPerTick(6);
        assertEquals(6, api.getSpeedIncrementPerTick());
        // Null until the piston is initialized; afterwards the position set is read back.
        assertNull(api.getActuatorPosition());
        api.initializePiston();
        api.setActuatorPosition(150);
        assertEquals(Integer.valueOf(150), api.getActuatorPosition());

        api.saveConfigurationSettings();
        // Changed after saving, so only the restore can bring back 150.5.
        api.setVolumeLimit(100.0);
        api.restoreConfigurationSettings();
        assertEquals(150.5, api.getVolumeLimit(), 0);
        api.eraseAllSettings();
        // Erasing resets the limit to 200.0, the volume the model holds, and unlocks the
        // configuration.
        assertEquals(200.0, api.getVolumeLimit(), 0);
        assertEquals(LockConfigStatus.UNLOCKED, api.getLockConfigurationStatus());
        api.setSleepMode();
        assertTrue(pipette.isSleeping());

        // Each mode goes out as a prefix, then its values joined by commas with speeds as their
        // digit: AspirateSpeed.THREE and DispenseSpeed.FOUR give 3 and 4.
        api.setPipetMode(new PipetMode(100.0, AspirateSpeed.THREE, DispenseSpeed.FOUR));
        assertEquals("dP100.0,3,4", pipette.getMode());
        api.setRepetitiveMode(new RepetitiveMode(20.0, 8, AspirateSpeed.TWO, DispenseSpeed.FIVE));
        assertEquals("dR20.0,8,2,5", pipette.getMode());
        api.setMixMode(new MixMode(50.0, 60.0, 70.0, 40.0, AspirateSpeed.ONE, DispenseSpeed.SIX));
        assertEquals("dM50.0,60.0,70.0,40.0,1,6", pipette.getMode());
        api.setReverseMode(new ReverseMode(150.0, AspirateSpeed.FOUR, DispenseSpeed.FOUR));
        assertEquals("rR150.0,4,4", pipette.getMode());
        // more than the 200 ul the model holds: refused
        assertThrows(DeviceAPIException.class,
                () -> api.setPipetMode(new PipetMode(250.0, AspirateSpeed.ONE, DispenseSpeed.ONE)));
    }

    @Test
    public void protocols() throws Exception {
        // A fresh device holds no protocol.
        assertTrue(api.getAllPipetteProtocols().isEmpty());

        Protocol p = new Protocol();
        p.setPosition(2);
        p.setName("ELISA");
        p.setTimestamp(1700000000L);
        p.setOptimization(true);
        p.addAspireNormalTask(new AspireNormalTask(100.0, AspirateSpeed.THREE, "Aspirate", false));
        p.addAspireTask(new AspireTask(50.0, AspirateSpeed.TWO, null, true));
        p.addDispenseTask(new DispenseTask(25.0, DispenseSpeed.FOUR, "Dispense", false));
        p.addDispenseAllTask(new DispenseAllTask(DispenseSpeed.FIVE, null, true));
        p.addMixTask(new MixTask(80.0, AspirateSpeed.TWO, DispenseSpeed.THREE, 3, "Mix", false));
        p.addPurgeTask(new PurgeTask("Purge", false));
        p.addRepetitiveTask(new RepetitiveTask(20.0, 4, AspirateSpeed.ONE, DispenseSpeed.TWO, null, true));
        p.addReverseTask(new ReverseTask(60.0, AspirateSpeed.THREE, DispenseSpeed.THREE, "Reverse", false));
        p.addBeeperTask(new BeeperTask(BeepStatus.ACTIVATED));
        p.addWaitForUserActionTask(new WaitForUserActionTask("Next plate"));
        p.addWaitTask(new WaitTask(2.5, "Wait"));
        LoopTask loop = new LoopTask();
        loop.setNbLoop(3);
        loop.addAspireTask(new AspireTask(10.0, AspirateSpeed.ONE, null, true));
        loop.addPurgeTask(new PurgeTask(null, true));
        p.addLoopTask(loop);
        api.downloadProtocol(p);

        // One line per task in the order added. A labelled task ends with its label
        // (AspireNormalTask 100.0, THREE, "Aspirate" gives AN100.0,3,Aspirate), and a null label
        // with true gives none (a50.0,2). The loop is L3 followed by its own two tasks.
        assertEquals(Arrays.asList("R", "O0", "AN100.0,3,Aspirate", "a50.0,2", "D25.0,4,Dispense", "p3,5",
                "M80.0,2,3,3,Mix", "P1,6,Purge", "rP20.0,4,1,2", "RV60.0,3,3,Reverse", "B1", "KP,Next plate",
                "W2.5,Wait", "L3", "a10.0,1", "p1,6", "H"), pipette.getProtocol(2));
        ProtocolIdentifier id = new ProtocolIdentifier(2, 1700000000L, "ELISA");
        assertEquals(Collections.singleton(id), new HashSet<>(api.getAllPipetteProtocols()));

        // An identifier that differs only in its timestamp is refused.
        assertThrows(DeviceAPIException.class, () -> api.eraseProtocol(new ProtocolIdentifier(2, 1L, "ELISA")));
        api.eraseProtocol(id);
        assertTrue(api.getAllPipetteProtocols().isEmpty());
    }

    @Test
    public void firmware() throws Exception {
        byte[] code = new byte[64];
        // Values run to 63 * 7 + 13 = 454 and wrap past 255: i = 41 gives 300 - 256 = 44, the ','
        // byte, while i = 0 and i = 2 give 0x0D and 0x1B.
        for (int i = 0; i < code.length; i++) {
            code[i] = (byte) (i * 7 + 13); // holds 0x0D, 0x1B and ',' that the line escapes or must keep
        }
        int sum = 0;
        // The values total 14944, less 256 for each of the 29 wrapped bytes (i = 35 to 63), giving
        // 7520 = 0x1D60. The test expects 0, 0, 0x1D, 0x60 written at 0x15C8.
        for (byte b : code) {
            sum += b & 0xFF;
        }
        // checksum placeholder at 0x15C8, then one range [0x1000, 0x103F] and the end of the range list
        byte[] table = { 0, 0, 0, 0, 0, 0, 0x10, 0, 0, 0, 0x10, 0x3F, 0, 0, 0, 0 };
        File s19 = tmp.newFile("usb.s19");
        List<String> lines = new ArrayList<>();
        lines.add("S00F000068656C6C6F202020202000003C");
        lines.add(s3(0x15C8, table));
        lines.add(s3(0x1000, Arrays.copyOfRange(code, 0, 32)));
        lines.add(s3(0x1020, Arrays.copyOfRange(code, 32, 64)));
        lines.add(s3(0x20000, new byte[] { 1, 2, 3, 4 })); // past the USB component's memory: not sent
        // S7 record ending the file.
        lines.add("S70500000000FA");
        Files.write(s19.toPath(), lines);

        // not in DFU mode yet: refused before anything is erased
        assertThrows(DeviceAPIException.class, () -> api.downloadFirmware(ComponentType.USB, s19));

        api.activateBootloader(ComponentType.USB);
        assertEquals(ComponentStatus.DFU_MODE, api.getComponentsStatus().get(ComponentType.USB));
        // In DFU mode the identifier reports the BOOT_VELNOTIA model type.
        assertEquals(PipetteModelType.BOOT_VELNOTIA, api.getPipetmanMIdentifier().getModel().getType());

        pipette.failNextPrograms(2); // two blocks answered BUSY, then sent again
        api.downloadFirmware(ComponentType.USB, s19);

        assertEquals(5, pipette.getProgramFrames());
        // All 64 bytes arrive unchanged despite the 0x0D, 0x1B and ',' among them.
        assertArrayEquals(code, pipette.readFlash(1, 0x1000, 64));
        assertArrayEquals(new byte[] { 0, 0, (byte) (sum >> 8), (byte) sum }, pipette.readFlash(1, 0x15C8, 4));
        // The flash at 0x20000 still reads -1, that is 0xFF bytes.
        assertArrayEquals(new byte[] { -1, -1, -1, -1 }, pipette.readFlash(1, 0x20000, 4));
        assertEquals(ComponentStatus.RUNNING_FIRMWARE, api.getComponentsStatus().get(ComponentType.USB));
    }

    @Test
    public void errors() throws Exception {
        // a value the pipette refuses: it answers ERR
        DeviceAPIException e = assertThrows(DeviceAPIException.class, () -> api.setSerialNumber("VL 1"));
        // The pipette answers ERR to the space, and the exception message carries that response.
        assertTrue(e.getMessage(), e.getMessage().contains("resp=(ERR)"));

        pipette.setFault(UsbPipette.Fault.ERR);
        assertThrows(DeviceAPIException.class, () -> api.getTimeSinceLastService());
        e = assertThrows(DeviceAPIException.class, () -> api.activateBootloader(ComponentType.USB));
        // The bootloader activation reports the failure as ERROR_ON_RUN in its message.
        assertTrue(e.getMessage(), e.getMessage().contains("ERROR_ON_RUN"));

        // no answer at all: the API gives up after its 10 s wait for the first byte
        pipette.setFault(UsbPipette.Fault.SILENT);
        e = assertThrows(DeviceAPIException.class, () -> api.getSerialNumber());
        assertTrue(e.getMessage(), e.getMessage().contains("no bytes to read"));

        pipette.setFault(UsbPipette.Fault.NONE);
        // After clearing the fault, the same API works again and reads the device's default
        // serial, as no serial write in this test was accepted.
        assertEquals("VL45123", api.getSerialNumber());
    }

    /** An S3 record: count, 4-byte address, data, 0xFF minus the byte sum. */
    public static String s3(int address, byte[] data) {
        // The body holds the count, four address bytes and the data, so it is 5 longer than data.
        // The count value, data.length + 5, stands for the address bytes, the data and the
        // checksum byte. It must fit in one byte, so data stays at 250 bytes or fewer.
        byte[] body = new byte[data.length + 5];
        body[0] = (byte) (data.length + 5);
        for (int i = 0; i < 4; i++) {
            // Big-endian: i = 0 takes bits 24 to 31, so 0x20000 becomes 00 02 00 00.
            body[1 + i] = (byte) (address >> (24 - 8 * i));
        }
        System.arraycopy(data, 0, body, 5, data.length);
        StringBuilder s = new StringBuilder("S3");
        int sum = 0;
        for (byte b : body) {
            s.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        // Example: s3(0x20000, {1, 2, 3, 4}) sums 9 + 2 + 1 + 2 + 3 + 4 = 21 = 0x15, so the
        // checksum is 0xFF - 0x15 = 0xEA and the record is S3090002000001020304EA.
        return s.append(String.format("%02X", 0xFF - (sum & 0xFF))).toString();
    }
}
