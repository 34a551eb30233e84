/*
 * Drives the device API end to end over a BLED112 link. One Bled112 dongle starts once for the
 * whole class, and its main board is a UsbPipette on its own serial line. Each test then opens a
 * fresh BLED112Connector channel and scans before it runs. The scan listener sorts what it hears
 * into three lists, and each test connects to the first entry of the kind it needs. Because the
 * dongle and main board live across all tests, values one test writes remain for later tests, and
 * the @After hook clears any injected fault before closing the channel.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.bg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.ralmevio.velnotia.device.internal.comm.usb.impl.USBPipetmanJobsTest.s3;

import com.ralmevio.velnotia.device.api.comm.ble.BLEChannel;
import com.ralmevio.velnotia.device.api.comm.ble.BLEConnector;
import com.ralmevio.velnotia.device.api.comm.ble.BLEConnectorType;
import com.ralmevio.velnotia.device.api.comm.ble.BLEDeviceListener;
import com.ralmevio.velnotia.device.api.comm.ble.BLEMFButton;
import com.ralmevio.velnotia.device.api.comm.ble.BLEPipetman;
import com.ralmevio.velnotia.device.api.comm.ble.DFUBLEGatt;
import com.ralmevio.velnotia.device.api.comm.ble.DFUBLEPipetman;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.ble.AdvertisingInfo;
import com.ralmevio.velnotia.device.api.model.mfbutton.CalibrationParameters;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.pipetman.AspirateSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.ButtonActivationCounter;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentType;
import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetMode;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModel;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModelType;
import com.ralmevio.velnotia.device.api.model.pipetman.ProtocolIdentifier;
import com.ralmevio.velnotia.device.api.model.pipetman.StrokeAdjustment;
import com.ralmevio.velnotia.device.api.model.protocol.AspireTask;
import com.ralmevio.velnotia.device.api.model.protocol.DispenseAllTask;
import com.ralmevio.velnotia.device.api.model.protocol.Protocol;
import com.ralmevio.velnotia.device.api.pipette.mfbutton.MFButtonAPI;
import com.ralmevio.velnotia.device.api.pipette.pipetman.BLEPipetmanAPI;
import com.ralmevio.velnotia.device.internal.tools.serial.SerialDeviceInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Bled112;
import standin.UsbPipette;

/**
 * The device API over a BLED112 dongle: the real connector, channel, BGAPI library and APIs against the dongle
 * stand-in on a pseudo-terminal.
 */
public class BLED112ConnectorTest {

    /**
     * Class-wide, so every test shares one folder: names made in it must differ across tests,
     * since TemporaryFolder.newFile refuses a name that already exists.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started once and shared by all tests. The dongle is given this port at start, and tests read
     * mainBoard's mode and flash to check what BLE calls reached it.
     */
    private static UsbPipette mainBoard;
    private static Bled112 dongle;

    private BLEConnector connector;
    private BLEChannel channel;
    /**
     * Filled by the scan in openAndScan. JUnit builds a new instance per test, so each test sees
     * fresh lists holding only its own scan's reports.
     */
    private final List<BLEPipetman> pipetmans = new ArrayList<>();
    private final List<BLEMFButton> mfButtons = new ArrayList<>();
    private final List<DFUBLEPipetman> dfuTargets = new ArrayList<>();

    @BeforeClass
    public static void startDongle() throws Exception {
        // the BLE Pipetman's main board: the USB pipette stand-in on its serial line
        mainBoard = UsbPipette.start(tmp.newFolder("usb").toPath());
        // Started after the main board because it takes the main board's port.
        dongle = Bled112.start(tmp.newFolder("ble").toPath(), mainBoard.getPort());
    }

    @AfterClass
    public static void stopDongle() {
        // Closed in the reverse order of their start.
        dongle.close();
        mainBoard.close();
    }

    @Before
    public void openAndScan() throws Exception {
        SerialDeviceInfo info = new SerialDeviceInfo();
        info.setPort(dongle.getPort());
        connector = new BLED112Connector(info);
        // Each test gets its own channel and scan. The tests read the lists as soon as setup ends,
        // so they rely on the reports having arrived by the time scan returns.
        channel = connector.open();
        channel.scan(400, new BLEDeviceListener() {
            @Override
            public void onScanningPipetman(BLEPipetman pipetman) {
                pipetmans.add(pipetman);
            }

            @Override
            public void onScanningMFButton(BLEMFButton mfButton) {
                mfButtons.add(mfButton);
            }

            @Override
            public void onScanningDFU(DFUBLEPipetman dfu) {
                dfuTargets.add(dfu);
            }
        });
    }

    @After
    public void close() {
        // Reset before closing: a test that fails between its setFault calls would otherwise leave
        // the shared dongle faulty for the channel close and for every later test.
        dongle.setFault(Bled112.Fault.NONE);
        channel.close();
    }

    @Test
    public void scanReportsEachPipetteOnceWithItsAdvertising() {
        assertEquals(BLEConnectorType.BLED112, connector.getType());
        assertEquals(dongle.getPort(), connector.getPort());
        // the stand-in advertises every 100 ms: each kind is still reported once
        assertEquals(1, pipetmans.size());
        assertEquals(1, mfButtons.size());
        assertEquals(1, dfuTargets.size());

        BLEPipetman pipetman = pipetmans.get(0);
        assertEquals("Pipetman", pipetman.getName());
        assertEquals("0x0007805a0001", pipetman.getAddress());
        AdvertisingInfo info = pipetman.getAdvertisingInfo();
        assertEquals("P200-VL45123", info.getInstrumentName());
        assertEquals(60, info.getRssi());
        assertFalse(info.getStatusErrorSystem().getLowBatteryLevel());

        info = mfButtons.get(0).getAdvertisingInfo();
        assertEquals("MFB-000042", info.getInstrumentName());
        assertTrue(info.getStatusErrorSystem().getLowBatteryLevel());
        assertFalse(info.getStatusErrorSystem().getForceSensorAlarm());
        assertEquals("DfuTarg", dfuTargets.get(0).getName());
    }

    @Test
    public void blePipetmanRunsTheUsbCommandsOverGecp() throws Exception {
        // The finally block closes the API even when an assertion fails, so the shared dongle is
        // free for the next test's connection.
        BLEPipetmanAPI api = pipetmans.get(0).connect();
        try {
            // identity
            assertEquals(new PipetteModel(PipetteModelType.SINGLE, 200), api.getPipetmanMIdentifier().getModel());
            api.setSerialNumber("VL99001");
            assertEquals("VL99001", api.getSerialNumber());
            // maintenance
            api.setButtonActivationCounter(new ButtonActivationCounter(0, 1));
            assertEquals(new ButtonActivationCounter(0, 1), api.getButtonActivationCounter());
            // adjustment
            api.setCurrentStrokeAdjustment(new StrokeAdjustment(1220, 6070, 12110));
            assertEquals(new StrokeAdjustment(1220, 6070, 12110), api.getCurrentStrokeAdjustment());
            // settings and modes: the commas of a command travel as several GECP parameters
            api.setVolumeLimit(150.5);
            assertEquals(150.5, api.getVolumeLimit(), 0);
            api.setPipetMode(new PipetMode(100.0, AspirateSpeed.THREE, DispenseSpeed.FOUR));
            // getMode shows the command as the main board received it, so the comma-split
            // parameters were joined back into one line on the way.
            assertEquals("dP100.0,3,4", mainBoard.getMode());
            // protocols: the list comes back with commas
            Protocol protocol = new Protocol();
            protocol.setPosition(3);
            protocol.setName("PCR");
            protocol.setTimestamp(1700000000L);
            protocol.addAspireTask(new AspireTask(50.0, AspirateSpeed.TWO, null, true));
            protocol.addDispenseAllTask(new DispenseAllTask(DispenseSpeed.FIVE, null, true));
            api.downloadProtocol(protocol);
            // Compared as sets, so the order of the returned list does not matter.
            assertEquals(Collections.singleton(new ProtocolIdentifier(3, 1700000000L, "PCR")),
                    new HashSet<>(api.getAllPipetteProtocols()));
            // firmware: bootloader status and activation
            assertEquals(ComponentStatus.RUNNING_FIRMWARE, api.getComponentsStatus().get(ComponentType.BLE));
            // Only the USB entry is expected to change; BLE was checked just above as running its
            // firmware.
            api.activateBootloader(ComponentType.USB);
            assertEquals(ComponentStatus.DFU_MODE, api.getComponentsStatus().get(ComponentType.USB));

            // GECP data of the BLE module itself
            Date now = new Date(1718000000000L);
            api.setCurrentDate(now);
            assertEquals(now, api.getCurrentDate());
            // The record read back carries the number that was asked for.
            assertEquals(200, api.getCalibrationParameters(200).getCalibrationNumber());
        } finally {
            api.close();
        }
    }

    @Test
    public void blePipetmanUpdatesItsMainBoardFirmware() throws Exception {
        byte[] code = new byte[32];
        // Values run from 13 to 230, so none wraps: i = 0 gives 0x0D and i = 2 gives 27, which is
        // 0x1B.
        for (int i = 0; i < code.length; i++) {
            code[i] = (byte) (i * 7 + 13); // holds 0x0D and 0x1B, which the main board's line escapes
        }
        // checksum placeholder at 0x15C8, then one range [0x1000, 0x101F] and the end of the range list
        byte[] table = { 0, 0, 0, 0, 0, 0, 0x10, 0, 0, 0, 0x10, 0x1F, 0, 0, 0, 0 };
        File s19 = tmp.newFile("main-board.s19");
        // Two S3 records built by s3: the table at 0x15C8 and the 32 code bytes at 0x1000.
        Files.write(s19.toPath(), List.of(s3(0x15C8, table), s3(0x1000, code)));

        BLEPipetmanAPI api = pipetmans.get(0).connect();
        try {
            // The download is started only after the USB component has been switched to its
            // bootloader.
            api.activateBootloader(ComponentType.USB);
            api.downloadFirmware(ComponentType.USB, s19);
            assertEquals(ComponentStatus.RUNNING_FIRMWARE, api.getComponentsStatus().get(ComponentType.USB));
        } finally {
            api.close();
        }
        // Checked after close, straight in the main board's flash: the 32 bytes must land at
        // 0x1000 unchanged by the escaping of 0x0D and 0x1B on the line.
        assertArrayEquals(code, mainBoard.readFlash(1, 0x1000, code.length));
    }

    @Test
    public void mfButtonReadsAndWritesItsDataSet() throws Exception {
        MFButtonAPI api = mfButtons.get(0).connect();
        try {
            assertEquals("MF123456", api.getSerialNumber());
            api.setSerialNumber("MF654321");
            assertEquals("MF654321", api.getSerialNumber());
            assertEquals("Pipette maker", api.getManufacturer());
            assertEquals("1.4.2", api.getFirmwareVersion());
            assertEquals("P200", api.getPipetteModel());
            // the stand-in holds 100 + the item's place as the value of a number item
            assertEquals("105", api.getForceSensorCalibrationData());

            // counters and dates
            int counter = api.getPIPETCounterFromFirstPipetting();
            // Written relative to the value read, so the check holds whatever earlier tests left
            // in the shared dongle.
            api.setPIPETCounterFromFirstPipetting(counter + 5);
            assertEquals(counter + 5, api.getPIPETCounterFromFirstPipetting());
            assertEquals(new Date(1704067200000L), api.getMountingDate());
            Date now = new Date(1718000000000L);
            api.setCurrentDate(now);
            assertEquals(now, api.getCurrentDate());

            // service settings and modes
            api.setThresholdDurationForDateMode(52);
            assertEquals(52, api.getThresholdDurationForDateMode());
            api.setNextServiceDate(now);
            assertEquals(now, api.getNextServiceDate());

            // calibration record: written, then read back by its number
            CalibrationParameters calibration = api.getCalibrationParameters(1);
            assertEquals("Controller", calibration.getControllerName());
            // Relabelled as record 2 before writing, so the read of number 2 below checks the
            // written copy rather than record 1.
            calibration.setCalibrationNumber(2);
            calibration.setMeanNominal(200.4);
            api.setCalibrationParameters(calibration);
            assertEquals(200.4, api.getCalibrationParameters(2).getMeanNominal(), 0);

            // binary statistics
            assertEquals(6, api.getPipettingCycleRepartitionPerMonth(now).getMonth());
            assertEquals(50, api.getPipettingCycleRepartitionPerMonth(now).getPipettingCycleRepartitions().get(0)
                    .getPercentOfPIPETMode());
            assertEquals(1009, api.getPipettingCounterForOneDay(now).getFrom20HTo24H());
            assertEquals(540, api.getPipettingTimeForOneDay(now).getFrom20HTo24H());
            assertEquals(44, api.getPipetteVolumeUsingCounter().getFrom75To100PercentOfVolume());

            List<PipettingEvent> events = api.getPipettingEvents();
            assertEquals(1, events.size());
            PipettingEvent event = events.get(0);
            assertEquals(7, event.getUserID());
            assertEquals(9, event.getScore());
            // start, two samples, end
            assertEquals(4, event.getForceInfos().size());
            // Index 2 is the second sample, between the start entry at 0 and the end entry at 3.
            assertEquals(400, event.getForceInfos().get(2).getTimeSinceStart());
        } finally {
            api.close();
        }
    }

    @Test
    public void dfuTargetTakesAHexImageThroughToActivation() throws Exception {
        // 2100 bytes in records of 16: 132 packets of 20, so one packet receipt notification after 100
        byte[] image = new byte[2100];
        // Opens with an extended linear address record (type 04) of upper address 0, so the 16-bit
        // addresses of the data records below are absolute.
        StringBuilder hex = new StringBuilder(":020000040000FA\n");
        for (int address = 0; address < image.length; address += 16) {
            // Only the last record is short: at address 2096 just 2100 - 2096 = 4 bytes remain, so
            // the loop writes 131 records of 16 and one of 4.
            int n = Math.min(16, image.length - address);
            // Intel HEX checksum input: length, both address bytes and record type 00, which adds
            // nothing; the data bytes are added below. For the first record, data 0 to 15 sum to
            // 120, so sum is 16 + 120 = 136 and the check byte is -136 & 0xFF = 0x78.
            int sum = n + (address >> 8) + (address & 0xFF);
            hex.append(String.format(":%02X%04X00", n, address));
            for (int i = 0; i < n; i++) {
                // The cast keeps the low 8 bits, so values wrap: at address 48, i = 0 gives 336 -
                // 256 = 80.
                image[address + i] = (byte) (address * 7 + i);
                // Formatting a Byte with %02X prints a negative value as value plus 256, so each
                // data byte takes exactly two hex digits.
                hex.append(String.format("%02X", image[address + i]));
                // The & 0xFF adds the byte as unsigned, matching the digits just printed.
                sum += image[address + i] & 0xFF;
            }
            hex.append(String.format("%02X%n", -sum & 0xFF));
        }
        // Intel HEX end-of-file record.
        hex.append(":00000001FF\n");
        File file = tmp.newFile("app.hex");
        Files.write(file.toPath(), hex.toString().getBytes());

        DFUBLEGatt dfu = dfuTargets.get(0).connect();
        try {
            dfu.downloadFirmware(file);
        } finally {
            dfu.close();
        }
        byte[] received = null;
        // downloadFirmware can return before the dongle holds the whole image: poll every 20 ms,
        // up to 50 times or about one second, until getFirmware stops returning null.
        for (int i = 0; i < 50 && received == null; i++) {
            Thread.sleep(20);
            received = dongle.getFirmware();
        }
        assertArrayEquals(image, received);
    }

    @Test
    public void dongleThatCannotBeOpenedGivesDeviceAPIException() {
        SerialDeviceInfo info = new SerialDeviceInfo();
        // A path inside the temporary folder that is never created, so opening the port cannot
        // succeed.
        info.setPort(tmp.getRoot() + "/no-dongle");
        DeviceAPIException e = assertThrows(DeviceAPIException.class, () -> new BLED112Connector(info).open());
        assertTrue(e.getMessage(), e.getMessage().startsWith("opening BG manager failed"));
    }

    @Test
    public void pipetteThatNaksOrDoesNotAnswerGivesDeviceAPIException() throws Exception {
        MFButtonAPI api = mfButtons.get(0).connect();
        try {
            // Set after connecting, so only the commands below meet the fault.
            dongle.setFault(Bled112.Fault.NAK);
            try {
                api.getBatteryLevel();
                fail("NAK accepted");
            } catch (DeviceAPIException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("fail to send command R"));
            }
            // acknowledged, never answered: the code waits its 10 s for the response
            dongle.setFault(Bled112.Fault.SILENT);
            try {
                api.getBatteryLevel();
                fail("no answer accepted");
            } catch (DeviceAPIException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("timed out"));
            }
            dongle.setFault(Bled112.Fault.NONE);
            // With the fault cleared, the same connection answers again, so neither failure closed
            // the link.
            assertNotNull(api.getBLEName());
        } finally {
            api.close();
        }
    }
}
