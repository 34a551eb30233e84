package com.ralmevio.velnotia.device.internal.tools.helper;

import com.ralmevio.velnotia.device.internal.model.dfu.usb.HexRecord;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.HexRecordType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HEX file reader
 */
public abstract class HexReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(HexReader.class);

    /**
     * Reads the given file and returns a list of {@link HexRecord}
     * 
     * @param file
     *            the Hex file to read
     * @return a list of {@link HexRecord}
     * @throws IOException
     *             in case of an error during reading hex file
     */
    public static List<HexRecord> read(File file) throws IOException {
        LOGGER.info("reading HEX file {}", file);
        // The reader is closed in the finally block below, on both success and failure.
        BufferedReader reader = new BufferedReader(new FileReader(file));

        try {

            List<HexRecord> records = new ArrayList<HexRecord>();

            String line;
            boolean eofFound = false;
            // readLine() runs before eofFound is tested, so one line after the EOF record is read
            // and ignored. Lines after the EOF record are never validated.
            while ((line = reader.readLine()) != null && !eofFound) {
                // a line must start with ':'
                if (!line.startsWith(":")) {
                    throw new IOException(
                            "given hex file is invalid : there is a line which does not start with ':'");
                }
                // An empty or blank line fails the ':' check above. An odd number of hex digits
                // makes fromString throw IllegalArgumentException, not IOException.
                byte[] bytes = ByteHelper.fromString(line.substring(1));
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

                // read number of bytes that compose the data
                int bytesCount = bais.read();
                // add 4 because checkSum (1 byte), type (1 byte), address (2 bytes)
                if (bytesCount + 4 != bais.available()) {
                    // After the count byte, exactly count + 4 bytes must remain: 2 address bytes,
                    // 1 type byte, the data and 1 checksum byte. An empty record makes read()
                    // return -1, so the test fails.
                    throw new IOException(
                            String.format("missing data in line %s", line));
                }

                // read address
                byte[] address = new byte[2];
                bais.read(address);

                // read type
                int typeValue = bais.read();
                HexRecordType type = HexRecordType.forValue(typeValue);
                if (type == null) {
                    throw new IOException(String.format(
                            "type of line (%s) not supported in hex file",
                            line));
                }

                // The EOF record's remaining bytes and checksum are not checked, and it is not
                // added to the records.
                if (type == HexRecordType.EOF) {
                    eofFound = true;
                } else {
                    // read data
                    byte[] data = new byte[bytesCount];
                    bais.read(data);

                    // read checksum
                    byte checksum = (byte) bais.read();

                    HexRecord rec = new HexRecord(type,
                            IntegerHelper.fromBytes(address), data);
                    check(rec, checksum);
                    records.add(rec);
                }
            }

            if (eofFound) {
                return records;
            } else {
                throw new IOException("eof type is missing");
            }
        } finally {
            reader.close();
        }
    }

    // check rec on its checksum with its type and data
    private static void check(HexRecord rec, byte checkum) throws IOException {
        int sum = 0;
        sum += rec.getType().getValue();
        sum += rec.getData().length;
        // sum + the bytes of the address
        byte[] b = IntegerHelper.toBytes(rec.getAddress(), 2);
        for (byte c : b) {
            sum += (c & 0xFF);
        }

        // sum + data
        for (byte c : rec.getData()) {
            sum += (c & 0xFF);
        }

        sum += (checkum & 0xFF);
        // Every byte of the record, including the checksum, must add up to 0 modulo 256. For
        // example, count 01, address 0000, type 00 and data 42 add up to 0x43, so the checksum is
        // 0xBD.
        sum = sum % 256;
        // checksum is valid sum is 0
        if (sum != 0) {
            throw new IOException(String.format(
                    "the checksum of record %s is invalid", rec));
        }
    }
}
