/*
 * Checks that firmware files are read record by record and turned into addressed data blocks for a
 * given component. Small S19 and Intel HEX files are written to a temporary folder and parsed by
 * S19Reader and HexReader. They are then loaded through FirmwareLoader.load, which the tests
 * expect to drop, place or patch bytes according to the component. Malformed files must fail with
 * a DeviceAPIException whose message contains failed.
 */
package com.ralmevio.velnotia.device.internal.tools.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentType;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.FirmwareData;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.HexRecordType;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.S19RecordType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String... lines) throws IOException {
        // Each file lives in the TemporaryFolder rule's folder, which is removed after each test;
        // every line is written followed by the platform line separator.
        File f = folder.newFile();
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    @Test
    public void usbFirmwareGetsItsChecksumPatched() throws Exception {
        File s19 = file("S0030000FC",
                // at 0x15C8: checksum placeholder, then one range 0x1600..0x1603, then the end of ranges
                "S315000015C800000000000016000000160300000000DE",
                "S3090000160001020304D6",
                // above 0x01FFFF: not part of the USB component
                "S307000200000909E4",
                "S70500000000FA");
        // One record per line, typed by its S prefix.
        assertEquals(Arrays.asList(S19RecordType.S0, S19RecordType.S3, S19RecordType.S3, S19RecordType.S3, S19RecordType.S7),
                Arrays.asList(S19Reader.read(s19).stream().map(r -> r.getType()).toArray()));

        List<FirmwareData> data = FirmwareLoader.load(ComponentType.USB, s19);
        // Two blocks remain, one for each S3 record kept for USB.
        assertEquals(2, data.size());
        // The first block is the range table at 0x15C8. The sum 10 fills its first four bytes
        // big-endian, while the range start 0x1600, the range end 0x1603 and the zero terminator
        // stay as read.
        assertEquals(0x15C8, data.get(0).getAddress());
        // 1 + 2 + 3 + 4 written at the checksum address
        assertArrayEquals(new byte[] { 0, 0, 0, 10, 0, 0, 0x16, 0, 0, 0, 0x16, 3, 0, 0, 0, 0 }, data.get(0).getData());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, data.get(1).getData());
    }

    @Test
    public void bleFirmwareUsesTheExtendedLinearAddress() throws Exception {
        File hex = file(":02000000AABB99", ":020000040001F9", ":0401000001020304F1", ":00000001FF");
        assertEquals(HexRecordType.EXTENDED_LINEAR_ADDRESS_RECORD, HexReader.read(hex).get(1).getType());

        List<FirmwareData> data = FirmwareLoader.load(ComponentType.BLE, hex);
        assertEquals(2, data.size());
        // The first data record comes before the extended address record and keeps address 0.
        assertEquals(0, data.get(0).getAddress());
        assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, data.get(0).getData());
        // The type 04 record's 0x0001 becomes the upper 16 bits, 0x10000, and is added to the
        // record's offset 0x0100.
        assertEquals(0x10100, data.get(1).getAddress());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, data.get(1).getData());
    }

    @Test
    public void badFilesAreRefused() throws Exception {
        expectFailure(ComponentType.BLE, file(":02000000AABB98", ":00000001FF")); // wrong checksum
        expectFailure(ComponentType.BLE, file(":02000000AABB99")); // no end of file
        expectFailure(ComponentType.BLE, file("02000000AABB99", ":00000001FF")); // no ':'
        // This is the valid data record with one data byte changed, so its checksum no longer
        // matches.
        expectFailure(ComponentType.USB, file("S3090000160001020305D6"));
        // An unknown record type letter.
        expectFailure(ComponentType.USB, file("X3090000160001020304D6"));
    }

    private static void expectFailure(ComponentType type, File file) {
        try {
            FirmwareLoader.load(type, file);
            fail(file.toString());
        } catch (DeviceAPIException e) {
            // The message must report the failure; a DeviceAPIException alone is not enough.
            assertTrue(e.getMessage(), e.getMessage().contains("failed"));
        }
    }
}
