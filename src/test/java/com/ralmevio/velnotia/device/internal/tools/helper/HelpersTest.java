/*
 * Checks the static byte, CRC, integer, firmware-frame and status-byte helpers against fixed
 * inputs with hand-worked expected values. The tests share no state and can run in any order.
 */
package com.ralmevio.velnotia.device.internal.tools.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralmevio.velnotia.device.api.model.ble.StatusErrorSystem;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.FirmwareData;

import java.util.List;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void crc() {
        byte[] check = "123456789".getBytes();
        // "123456789" is the customary CRC check input, so the expected 0x29B1 is a fixed
        // reference value for this CRC variant.
        assertEquals(0x29B1, CRCHelper.getCRC16CCITT(check));
    }

    @Test
    public void bytes() throws Exception {
        // Hex text is lower case, with one 0x prefix and two digits per byte, so 0 keeps its
        // leading zero. An empty array gives an empty string with no prefix.
        assertEquals("0x00ff10", ByteHelper.toHexString(new byte[] { 0, (byte) 0xFF, 0x10 }));
        assertEquals("", ByteHelper.toHexString(new byte[0]));
        assertArrayEquals(new byte[] { 0x1F, (byte) 0xD0 }, ByteHelper.fromString("0x1fd0"));
        assertArrayEquals(new byte[] { 3, 2, 1 }, ByteHelper.reverse(new byte[] { 1, 2, 3 }));
        // Five bytes in blocks of two give [1,2], [3,4] and a short last block [5], so split keeps
        // the remainder instead of padding or dropping it.
        List<byte[]> blocks = ByteHelper.split(new byte[] { 1, 2, 3, 4, 5 }, 2);
        assertEquals(3, blocks.size());
        assertArrayEquals(new byte[] { 5 }, blocks.get(2));
        // Every occurrence of the searched byte is swapped for the whole replacement array, so the
        // result grows by one byte for each match.
        assertArrayEquals(new byte[] { 0x41, 0x1B, 0x07, 0x42 },
                ByteHelper.replace(new byte[] { 0x41, 0x1B, 0x42 }, (byte) 0x1B, new byte[] { 0x1B, 0x07 }));
        // An odd digit count ("123" after the prefix) and non-hex digits must both raise
        // IllegalArgumentException; reaching fail means nothing was thrown.
        for (String bad : new String[] { "0x123", "0xZZ" }) {
            try {
                ByteHelper.fromString(bad);
                org.junit.Assert.fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void integers() {
        // toBytes writes big-endian and pads on the left to the asked width, so 0x15C8 in four
        // bytes is 00 00 15 C8.
        assertArrayEquals(new byte[] { 0, 0, 0x15, (byte) 0xC8 }, IntegerHelper.toBytes(0x15C8, 4));
        assertEquals(0x15C8, IntegerHelper.fromBytes(new byte[] { 0x15, (byte) 0xC8 }));
        // fromBytes reads the bytes as unsigned, so FF FF gives 65535, not -1.
        assertEquals(0xFFFF, IntegerHelper.fromBytes(new byte[] { (byte) 0xFF, (byte) 0xFF }));
    }

    @Test
    public void firmwareFrameEndsWithItsChecksum() {
        // The address is written as four big-endian bytes after the one-byte length, so 0x1600
        // becomes 00 00 16 00.
        byte[] frame = FirmwareDataHelper.toBytes(new FirmwareData(0x1600, new byte[] { 1, 2, 3, 4 }));
        // length, address, data, then 0xFF - (sum & 0xFF): 4 + 0x16 + 10 = 0x24
        assertArrayEquals(new byte[] { 4, 0, 0, 0x16, 0, 1, 2, 3, 4, (byte) 0xDB }, frame);
    }

    @Test
    public void statusByte() {
        // 0x41 has two bits set, and toByte must rebuild the same byte from the decoded flags, so
        // parsing and writing have to agree bit for bit.
        StatusErrorSystem status = StatusErrorSystemHelper.fromByte((byte) 0x41);
        assertEquals(true, status.getMode());
        assertEquals(true, status.getForceSensorAlarm());
        assertEquals(false, status.getServiceAlarmDeactivated());
        assertEquals((byte) 0x41, StatusErrorSystemHelper.toByte(status));
    }
}
