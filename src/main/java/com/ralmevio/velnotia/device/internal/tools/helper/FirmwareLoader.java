package com.ralmevio.velnotia.device.internal.tools.helper;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentType;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.FirmwareData;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.HexRecord;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.HexRecordType;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.MemoryImage;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.S19Record;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.S19RecordType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an S19 or HEX file into the records to send, with the checksum patched from a 0xFF-filled
 * memory image.
 */
public abstract class FirmwareLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareLoader.class);

    /**
     * Loads the given firmware file (S19 for USB, HEX for BLE) to generate data that can be used by the DFU (device
     * firmware update) process.
     * <br>
     * It follows this steps :
     * <ul>
     * <li>Load firmware file to retrieve address and data to send</li>
     * <li>Add data to the full memory image and fill it with 0xFF</li>
     * <li>Read new checksum address to retrieve address to set new checksum and address range to use for checksum</li>
     * <li>Calculate sum of bytes between addresses of the checksum address ranges (at most 6 ranges)</li>
     * <li>Set the full memory image with new checksum (coded in 4 bytes) at checksum address</li>
     * <li>Replace firmware data that differ from the full memory image content</li>
     * </ul>
     * 
     * @param type
     *            the type of component used to load the firmware file
     * @param file
     *            the firmware file to load
     * @return a list of {@link FirmwareData} that can be used by the DFU (device firmware update) process.
     * @throws DeviceAPIException
     *             in case of loading error
     */
    public static List<FirmwareData> load(ComponentType type, File file) throws DeviceAPIException {
        LOGGER.info("loading firmware from {} ...", file);

        List<FirmwareData> data = new ArrayList<FirmwareData>();
        switch (type) {

        case USB:
            // storing in a list all the data loaded from S19 file
            data.addAll(loadS19File(file));
            break;
        case BLE:
            data.addAll(loadHexFile(file));
            break;
        default:
            throw new DeviceAPIException(String.format("type %s is unsupported", type));
        }

        // fill the full memory image with 0xff
        LOGGER.info("building memory image of the firmware with default value 0xFF...");
        // Every byte is preset to 0xFF, so gaps between records read back as 0xFF in the checksum
        // ranges.
        MemoryImage memoryImage = new MemoryImage(0xFFFFFF);
        for (int i = 0; i < memoryImage.getMemorySize(); i++) {
            memoryImage.set(i, new byte[] { (byte) 0xFF });
        }

        // set data into the full memory image
        for (FirmwareData fd : data) {
            // Records are applied in file order; where two records overlap, the later one wins.
            memoryImage.set(fd.getAddress(), fd.getData());
        }

        LOGGER.info("calculating checksum of the firmware...");

        // read new checksum address to retrieve address to set new checksum and address range to use for checksum
        int checkSumAddress = type.getChecksumAddress();

        // if the checksum address does not exist into the firmware file => do nothing
        if (checkSumAddress > 0) {
            // read the offset to use to retrieve address range of blocks used to calculate a checksum
            final int offset = type.getOffset();

            LOGGER.info("used checksumAddress is {}, used offset is {}", ByteHelper.toHexString(IntegerHelper.toBytes(checkSumAddress, 4)), offset);
            
            // An int sum of byte values, written into the image below as 4 bytes.
            int checksum = 0;
            int blockNumber = 0;

            // at most 6 block ranges are read
            while (blockNumber < 6) {
                // Each range descriptor takes 8 bytes: start at +0 and end at +4. For example,
                // range index 2 is read at checkSumAddress + offset + 16 and + 20.
                int add1 = checkSumAddress + offset + (blockNumber * 8);
                // the size of the block is 4 bytes
                int add2 = add1 + 4;

                // The ++blockNumber inside this log call is the only loop increment; moving or
                // dropping it breaks the 6-range limit.
                LOGGER.info("reading address {} and {} to have start/end of block range {}",
                        ByteHelper.toHexString(IntegerHelper.toBytes(add1, 4)),
                        ByteHelper.toHexString(IntegerHelper.toBytes(add2, 4)),
                        ++blockNumber);

                // getting the start address of the block
                final int startAddress = IntegerHelper.fromBytes(memoryImage.get(add1, 4));
                // getting the end address of the block
                final int endAddress = IntegerHelper.fromBytes(memoryImage.get(add2, 4));

                LOGGER.info("block range {} is from address {} to address {}",
                        blockNumber, 
                        ByteHelper.toHexString(IntegerHelper.toBytes(startAddress, 4)),
                        ByteHelper.toHexString(IntegerHelper.toBytes(endAddress, 4)));

                // if the startAddress is 0 then this is the end block definition
                if (startAddress == 0) {
                    LOGGER.info("end block definition");
                    break;
                } else {
                    LOGGER.info("add to checksum the sum of bytes between address {} and address {}",
                            ByteHelper.toHexString(IntegerHelper.toBytes(startAddress, 4)),
                            ByteHelper.toHexString(IntegerHelper.toBytes(endAddress, 4)));
                    // The end address is inclusive. If the checksum address lies inside a range,
                    // the bytes already there from the file, or 0xFF, are summed.
                    for (int off = startAddress; off <= endAddress; off++) {
                        // adding the byte value at the offset address to the checksum
                        checksum += (memoryImage.get(off, 1)[0] & 0xFF);
                    }
                }
            }

            // changing checksum value in the memory image
            final byte[] bytes = IntegerHelper.toBytes(checksum, 4);
            // The checksum is written only after every range is summed, so the value it replaces
            // is what gets counted.
            LOGGER.info("setting calculated checksum {} to memory image at address {} ...", 
                    ByteHelper.toHexString(bytes),
                    ByteHelper.toHexString(IntegerHelper.toBytes(checkSumAddress, 4)));

            // the checksum is 4 bytes int
            // modifying the memory
            memoryImage.set(checkSumAddress, bytes);
        }

        // update the data to send with the full memory data built with even the new checksum
        LOGGER.info("updating firmware dataset with image memory content...");
        FirmwareData fwdata;
        FirmwareData memdata;
        // Each record is re-read from the image, so records that cover the checksum or overlap
        // later records pick up the final bytes.
        for (int i = 0; i < data.size(); i++) {
            fwdata = data.get(i);
            byte[] rawData = memoryImage.get(fwdata.getAddress(), fwdata.getData().length);
            memdata = new FirmwareData(fwdata.getAddress(), rawData);
            if (!Arrays.equals(fwdata.getData(), memdata.getData())) {
                LOGGER.info("replacing {} by {}", fwdata, memdata);
                data.set(i, memdata);
            }
        }

        return data;
    }

    private static List<FirmwareData> loadS19File(File file) throws DeviceAPIException {
        try {
            // loading Srecords
            List<S19Record> records = S19Reader.read(file);

            final List<S19Record> toRemove = new ArrayList<S19Record>();
            for (S19Record r : records) {
                // Only S3 records are kept. The limit applies to the start address only, so a
                // record may still extend past 0x01FFFF.
                if (r.getType() != S19RecordType.S3 || r.getAddress() > 0x01FFFF) {
                    LOGGER.debug("excluding record {}", r);
                    toRemove.add(r);
                }
            }
            records.removeAll(toRemove);

            List<FirmwareData> data = new ArrayList<FirmwareData>();
            for (S19Record record : records) {
                data.add(new FirmwareData(record.getAddress(), record.getData()));
            }

            return data;
        } catch (Throwable e) {
            throw new DeviceAPIException(String.format("loading S19 file %s failed : %s", file, e.getMessage()));
        }
    }

    private static List<FirmwareData> loadHexFile(File file) throws DeviceAPIException {

        List<FirmwareData> data = new ArrayList<FirmwareData>();

        try {
            // loading hex records
            List<HexRecord> records = HexReader.read(file);

            // keep only data and extended linear address records
            final List<HexRecord> toRemove = new ArrayList<HexRecord>();
            for (HexRecord r : records) {
                if (!Arrays.asList(new HexRecordType[] { HexRecordType.DATA, HexRecordType.EXTENDED_LINEAR_ADDRESS_RECORD })
                        .contains(r.getType())) {
                    LOGGER.debug("excluding {}", r);
                    toRemove.add(r);
                }
            }
            records.removeAll(toRemove);

            // Data records before any extended linear address record get an upper address of 0.
            int upperAddress = 0;
            for (HexRecord rec : records) {
                switch (rec.getType()) {
                case DATA:
                    int address = rec.getAddress();
                    address += upperAddress;
                    data.add(new FirmwareData(address, rec.getData()));
                    break;
                case EXTENDED_LINEAR_ADDRESS_RECORD:
                    // The record data gives the upper 16 address bits: data 0x0001 makes 0x10000,
                    // so a data record at 0x0100 maps to 0x10100. Record order matters.
                    upperAddress = IntegerHelper.fromBytes(rec.getData());
                    upperAddress = upperAddress << 16;
                    break;
                default:
                    // nothing
                    break;
                }
            }

        } catch (Throwable e) {
            throw new DeviceAPIException(String.format("loading HEX file %s failed : %s", file, e.getMessage()));
        }
        return data;
    }
}
