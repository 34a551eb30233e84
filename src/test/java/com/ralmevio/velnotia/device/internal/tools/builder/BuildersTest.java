/*
 * Exercises the text, byte and stream decoders that turn device replies into model objects, and
 * the matching encoders where they exist. Each test feeds hand-built input with known fields, then
 * checks the decoded values, a round trip, or that bad input raises DeviceAPIException through
 * expectFailure. The byte arrays are laid out so that each asserted value can be traced to
 * specific bytes. Volume formatting is checked per pipette model, for both the display and the
 * calibration formatter.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.ble.AdvertisingInfo;
import com.ralmevio.velnotia.device.api.model.mfbutton.CalibrationParameters;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipetteVolumeUsingCounter;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingCounterForOneDay;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingCycleRepartitionPerMonth;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingTimeForOneDay;
import com.ralmevio.velnotia.device.api.model.pipetman.MaintenanceDate;
import com.ralmevio.velnotia.device.api.model.pipetman.Month;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetmanMIdentifier;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModel;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModelType;
import com.ralmevio.velnotia.device.api.model.pipetman.ProtocolIdentifier;
import com.ralmevio.velnotia.device.api.model.pipetman.RecordAdjustmentLog;
import com.ralmevio.velnotia.device.internal.model.PipetmanCommand;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.BSLErrorCode;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.BSLResp;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.BSLRespStatus;
import com.ralmevio.velnotia.device.internal.tools.formatter.VolumeCalibrationFormatter;
import com.ralmevio.velnotia.device.internal.tools.formatter.VolumeFormatter;
import com.ralmevio.velnotia.device.internal.tools.helper.PipettingEventHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Test;

public class BuildersTest {

    @Test
    public void maintenanceDateReadsBackWhatItWrites() throws Exception {
        // Locale.setDefault changes the locale for the whole JVM, so the old default is restored
        // in finally to keep later tests unaffected.
        Locale locale = Locale.getDefault();
        try {
            for (Locale l : new Locale[] { Locale.US, Locale.FRANCE }) {
                Locale.setDefault(l);
                String text = MaintenanceDateBuilder.toString(new MaintenanceDate(5, Month.JANUARY, 2024));
                // The same text under US and FRANCE shows the month is written by its enum name,
                // not a localized name.
                assertEquals("5 JANUARY 2024", text);
                MaintenanceDate date = MaintenanceDateBuilder.fromString(text);
                assertEquals(Month.JANUARY, date.getMonth());
                assertEquals(2024, date.getYear());
            }
        } finally {
            Locale.setDefault(locale);
        }
        // Localized month names are refused, since only the enum names parse.
        expectFailure(() -> MaintenanceDateBuilder.fromString("5 JANVIER 2024"));
    }

    @Test
    public void identifierAndModel() throws Exception {
        // The text is M, channel count, X, volume, then the firmware after the dash: M12X200-V1.02
        // gives twelve channels, 200 and V1.02. Without a channel part, as in M20, the model is
        // single channel.
        PipetmanMIdentifier id = PipetmanMIdentifierBuilder.fromString("M12X200-V1.02");
        assertEquals(new PipetteModel(PipetteModelType.TWELVE_CHANNELS, 200), id.getModel());
        assertEquals("V1.02", id.getFirmwareVersion());
        assertEquals(PipetteModelType.SINGLE, PipetmanMIdentifierBuilder.fromString("M20-V2").getModel().getType());
        // BOOT_VELNOTIA is matched as a whole and maps to its own model type.
        assertEquals(PipetteModelType.BOOT_VELNOTIA, PipetmanMIdentifierBuilder.fromString("BOOT_VELNOTIA").getModel().getType());
        assertEquals("M8X1000", PipetteModelBuilder.toString(new PipetteModel(PipetteModelType.EIGHT_CHANNELS, 1000)));
        // Text that does not start with M is refused.
        expectFailure(() -> PipetmanMIdentifierBuilder.fromString("X200-V1"));
    }

    @Test
    public void protocolListAndAdjustmentLog() throws Exception {
        // Values come in triples of number, id and name. The name is trimmed, and the triple 0,0,0
        // is left out of the result.
        Collection<ProtocolIdentifier> ids = ProtocolIdentifiersBuilder.fromString("1,1138622474,NAME ,0,0,0,2,5,OTHER");
        assertEquals(new HashSet<ProtocolIdentifier>(Arrays.asList(new ProtocolIdentifier(1, 1138622474L, "NAME"),
                new ProtocolIdentifier(2, 5L, "OTHER"))), ids);
        // An incomplete triple fails.
        expectFailure(() -> ProtocolIdentifiersBuilder.fromString("1,2"));

        // Seven comma-separated values after L1= fill the log in order, negative decimals
        // included.
        assertEquals(new RecordAdjustmentLog(100, -1.111, 500, -2.222, 900, -3.333, 5),
                RecordAdjustmentLogBuilder.fromString("L1=100,-1.111,500,-2.222,900,-3.333,5"));
        // L1 with no values yields null rather than an error, while non-numeric values fail.
        assertNull(RecordAdjustmentLogBuilder.fromString("L1"));
        expectFailure(() -> RecordAdjustmentLogBuilder.fromString("L1=a,b"));
    }

    @Test
    public void bootloaderResponses() throws Exception {
        // The text is status, command code, then optional data: Z3 maps to BSL_STATUS and the
        // remaining fields become the data array.
        BSLResp ok = BSLRespBuilder.fromString("OK,Z3,1,2");
        assertEquals(BSLRespStatus.OK, ok.getStatus());
        assertEquals(PipetmanCommand.BSL_STATUS, ok.getCmd());
        assertArrayEquals(new String[] { "1", "2" }, ok.getData());
        // With no fields after the command, data is null, not an empty array.
        assertNull(BSLRespBuilder.fromString("OK,Z3Q").getData());

        BSLResp err = BSLRespBuilder.fromString("ERR,Z3P,5");
        assertEquals(BSLRespStatus.ERR, err.getStatus());
        assertEquals(PipetmanCommand.PROGRAM, err.getCmd());
        // For ERR, the field after the command is the error code: 5 maps to BUSY.
        assertEquals(BSLErrorCode.BUSY, err.getErrorCode());

        // Refused in turn: a missing command, an unknown status, an unknown command code, and ERR
        // without an error code.
        for (String bad : new String[] { "OK", "KO,Z3", "OK,Z9", "ERR,Z3E" }) {
            expectFailure(() -> BSLRespBuilder.fromString(bad));
        }
    }

    @Test
    public void advertisingInfo() throws Exception {
        // The RSSI 0x10 comes from byte 1 and the name from bytes 3 onward, with its trailing
        // space trimmed.
        AdvertisingInfo info = AdvertisingInfoBuilder.fromBytes(new byte[] { (byte) 0x82, 0x10, 0x00, 'P', '2', '0', ' ' });
        assertTrue(info.getStatusErrorSystem().getServiceAlarmDeactivated());
        assertTrue(info.getStatusErrorSystem().getLowBatteryLevel());
        assertEquals(false, info.getStatusErrorSystem().getMode());
        assertEquals(0x10, info.getRssi());
        assertEquals("P20", info.getInstrumentName());
        // Four bytes are too short, which gives null rather than an exception.
        assertNull(AdvertisingInfoBuilder.fromBytes(new byte[] { 1, 2, 3, 4 }));
    }

    @Test
    public void calibrationParametersRoundTrip() {
        // There are 31 values and value i holds the text of i + 1, so each asserted getter shows
        // which position it reads.
        Object[] values = new Object[31];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(i + 1);
        }
        CalibrationParameters c = CalibrationParametersBuilder.fromValues(values);
        assertEquals(1, c.getCalibrationNumber());
        assertEquals("2", c.getPipetteModel());
        // The sixth value, 6, is read as seconds and becomes 6000 ms.
        assertEquals(new Date(6000), c.getCalibrationBalanceNextDate());
        // The last value, 31, feeds the nominal random error.
        assertEquals(31.0, c.getRandomErrorNominal(), 0);
        // toValues followed by fromValues yields an equal object.
        assertEquals(c, CalibrationParametersBuilder.fromValues(CalibrationParametersBuilder.toValues(c)));
    }

    @Test
    public void binaryStatistics() throws Exception {
        PipettingCycleRepartitionPerMonth month = PipettingCycleRepartitionPerMonthBuilder.fromBytes(
                new byte[] { 3, 10, 20, 30, 40, 0, 50, 50, 0, 0, 0, 9 });
        assertEquals(3, month.getMonth());
        assertEquals(2, month.getPipettingCycleRepartitions().size());
        assertEquals(40, month.getPipettingCycleRepartitions().get(0).getPercentOfREPEATMode());
        assertEquals(50, month.getPipettingCycleRepartitions().get(1).getPercentOfREVERSEMode());

        // Only three of the 30 bytes are set. The asserted values fit three-byte big-endian
        // counters: bytes 0..2 give 7, and bytes 27..29 (0, 1, 2) give 0x102, that is 258.
        byte[] counters = new byte[30];
        counters[2] = 7;
        counters[28] = 1;
        counters[29] = 2;
        PipettingCounterForOneDay day = PipettingCounterForOneDayBuilder.fromBytes(counters);
        assertEquals(7, day.getFrom0HTo4H());
        assertEquals(0x102, day.getFrom20HTo24H());

        byte[] times = new byte[20];
        times[3] = 4;
        PipettingTimeForOneDay time = PipettingTimeForOneDayBuilder.fromBytes(times);
        // Byte 3 alone, set to 4, shows up as the 4H to 6H time.
        assertEquals(4, time.getFrom4HTo6H());

        // Four two-byte big-endian counters: 0,3 gives 3 for the third range and 1,0 gives 256 for
        // the last.
        PipetteVolumeUsingCounter volume = PipetteVolumeUsingCounterBuilder.fromBytes(new byte[] { 0, 1, 0, 2, 0, 3, 1, 0 });
        assertEquals(3, volume.getFrom50To75PercentOfVolume());
        assertEquals(256, volume.getFrom75To100PercentOfVolume());
    }

    @Test
    public void pipettingEvent() throws Exception {
        byte[] bytes = new byte[] {
                // start: type, firmware, user id, application id, date (s), value
                1, 'V', '1', '.', '0', '0', '.', '0', '9', 0, 0, 0, 5, 0, 2, 0, 0, 0, 10, 0, 100,
                // one force info: number 3, time 0x012 (x10 ms), value 300
                0x30, 0x12, 0x01, 0x2C,
                // end: ignored, score 9 and time 0x0FF, value 7
                0, (byte) 0x90, (byte) 0xFF, 0, 7 };
        PipettingEvent event = PipettingEventHelper.extractEvent(new ByteArrayInputStream(bytes));
        // The eight ASCII bytes after the type are the firmware text. Then come a four-byte user
        // id of 5, a two-byte application id of 2, and a date of 10 s, which is Date(10000).
        assertEquals("V1.00.09", event.getFirmwareVersion());
        assertEquals(5, event.getUserID());
        assertEquals(2, event.getApplicationID());
        assertEquals(new Date(10000), event.getDate());
        assertEquals(9, event.getScore());
        // There are three force entries: the start value 100, the one listed entry, and the end
        // entry.
        assertEquals(3, event.getForceInfos().size());
        assertEquals(100, event.getForceInfos().get(0).getValue());
        assertEquals(3, event.getForceInfos().get(1).getNumber());
        // Number 3 is the high nibble of 0x30. The time 0x012 is 18 units of 10 ms, so 180 ms, and
        // the value 0x012C is 300.
        assertEquals(180, event.getForceInfos().get(1).getTimeSinceStart());
        assertEquals(300, event.getForceInfos().get(1).getValue());
        // The end entry is given number 0xF. Its score 9 is the high nibble of 0x90, and its time
        // 0x0FF, 255 units, gives 2550 ms.
        assertEquals(0xF, event.getForceInfos().get(2).getNumber());
        assertEquals(2550, event.getForceInfos().get(2).getTimeSinceStart());
        try {
            // The full event is 30 bytes; cutting it to 28 truncates the end record, which must
            // raise IOException.
            PipettingEventHelper.extractEvent(new ByteArrayInputStream(Arrays.copyOf(bytes, 28)));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void volumeFormatsFollowTheModel() {
        PipetteModel p20 = new PipetteModel(PipetteModelType.SINGLE, 20);
        PipetteModel p200 = new PipetteModel(PipetteModelType.SINGLE, 200);
        PipetteModel p1000 = new PipetteModel(PipetteModelType.SINGLE, 1000);
        // Display precision follows the model: two decimals for 20, one for 200, none for 1000.
        // Digits are cut rather than rounded, as 12.3456 to 12.34 and 150.99 to 150.9 show.
        assertEquals("12.34", VolumeFormatter.format(12.3456, p20));
        assertEquals("150.9", VolumeFormatter.format(150.99, p200));
        assertEquals("1000", VolumeFormatter.format(1000.9, p1000));
        // The calibration formatter keeps one more decimal, also cut: 12.3456 becomes 12.345.
        assertEquals("12.345", VolumeCalibrationFormatter.format(12.3456, p20));
        assertEquals("150.99", VolumeCalibrationFormatter.format(150.999, p200));
        assertEquals("1000.9", VolumeCalibrationFormatter.format(1000.99, p1000));
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when call throws DeviceAPIException; no exception, or any other exception, fails
     * the test with its text.
     */
    private static void expectFailure(Call call) {
        try {
            call.run();
            fail();
        } catch (DeviceAPIException expected) {
        } catch (Exception e) {
            fail(e.toString());
        }
    }
}
