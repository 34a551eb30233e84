/*
 * Reads an S19 text file line by line into S19Record objects holding the record type, the address
 * as an int and the data bytes. read takes the type from the line's prefix, turns the rest into
 * bytes, splits them into byte count, address, data and checksum, and passes each record to check
 * before keeping it. A bad prefix or checksum aborts the whole read with an IOException.
 */
package com.ralmevio.velnotia.device.internal.tools.helper;

import com.ralmevio.velnotia.device.internal.model.dfu.usb.S19Record;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.S19RecordType;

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
 * S19 reader
 * 
 *
 */
public abstract class S19Reader {
    
    /* Internal data =========================================================*/
    
    private final static Logger LOGGER = LoggerFactory.getLogger(S19Reader.class);
    
    /* Methods ===============================================================*/
    
    /**
     * read a given S19 file
     * @param file the file to open
     * @return the list of S19 content
     * @throws IOException when a problem occurs
     */
    public static List<S19Record> read(File file) throws IOException {
        LOGGER.info("reading S19 file {}", file);
        
        // init
        List<S19Record> result = new ArrayList<>();

        // open file
        BufferedReader reader = new BufferedReader(new FileReader(file));
        
        // read
        try {
            String line;
            
            // Records are kept in file order, and the finally block closes the reader even when a
            // line is rejected.
            while ((line = reader.readLine()) != null) {
                // extract prefix
                S19RecordType type = S19RecordType.fromLine(line);
                
                // check
                if (type == null) {
                    throw new IOException(String.format("type of line %s is invalid", line));
                }
                
                // read the remaining
                ByteArrayInputStream is = new ByteArrayInputStream(ByteHelper.fromString(line.substring(type.getPrefix().length())));
                
                // read byte count
                int byteCount = is.read();
                
                byte[] adress = new byte[type.getAddressSize()];
                // The byte count covers address, data and the checksum byte, so data is what
                // remains after the address and one checksum byte; a count below address size plus
                // one gives a negative array size and throws.
                byte[] data = new byte[byteCount - type.getAddressSize() - 1];

                is.read(adress);
                is.read(data);

                // read checksum
                byte checksum = (byte) is.read();
                
                // build record 
                S19Record record = new S19Record(type, IntegerHelper.fromBytes(adress), data);

                // check
                check(record, checksum);

                // add to result
                result.add(record);
            }

        } finally {
            // close reader
            reader.close();
        }
        
        return result;
    }

    private static void check(S19Record record, byte checksum) throws IOException {
        // Starts from the byte count rebuilt from the record, then adds each address and data
        // byte; IntegerHelper.toBytes gives back the address bytes in the big-endian order they
        // were read.
        int value = (record.getType().getAddressSize() + record.getData().length + 1);
        
        // append address
        for (byte c : IntegerHelper.toBytes(record.getAddress(), record.getType().getAddressSize())) {
            value += (c & 0xFF);
        }
        
        // append data
        for (byte c : record.getData()) {
            value += (c & 0xFF);
        }
        
        // accept only last 8 bits
        value = value & 0xFF;
        
        // add checksum
        value += (checksum & 0xFF);
        
        // The low 8 bits of the sum plus the checksum must equal 0xFF. For example, a count of
        // 0x03 with address 0x0000 and no data sums to 0x03, so only checksum 0xFC passes.
        if (value != 0xFF) {
            throw new IOException(String.format("the checksum of %s is invalid", record));
        }
    }
}
