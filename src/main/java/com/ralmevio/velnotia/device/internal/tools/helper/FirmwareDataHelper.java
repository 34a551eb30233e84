package com.ralmevio.velnotia.device.internal.tools.helper;

import com.ralmevio.velnotia.device.internal.model.dfu.usb.FirmwareData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one serial frame from a FirmwareData: length byte, 4 address bytes, the data, then a
 * checksum byte.
 */
public abstract class FirmwareDataHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareDataHelper.class);

    /**
     * Returns the {@link FirmwareData} in byte[] format (to send it via serial port).
     */
    public static byte[] toBytes(FirmwareData data) {
        LOGGER.info("building data to send for {}", data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits of the length, so the data should be at most 255
        // bytes.
        try {
            // [RecordLength] [Address] [Data]

            // add record length
            baos.write(data.getData().length);

            // add address (4 bytes)
            byte[] addr = IntegerHelper.toBytes(data.getAddress(), 4);
            baos.write(addr);

            // add data
            baos.write(data.getData());

            // calculate check sum (excluding the checksum record itself):
            // Add all byte-values, ignoring any overflow above 255.
            // Subtract the result from 255 to get the checksum.
            byte[] rawInfos = baos.toByteArray();
            int sum = 0;
            for (byte b : rawInfos) {
                sum += b & 0xFF;
            }
            // Keeps the sum modulo 256. For example, 0x1A3 becomes 0xA3, and 255 - 0xA3 = 0x5C, so
            // all frame bytes including the checksum add up to 0xFF modulo 256.
            sum = sum & (0xFF);
            baos.write(255 - sum);

        } catch (IOException e) {
            // can't happen
        }

        return baos.toByteArray();
    }
}
