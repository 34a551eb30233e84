package com.ralmevio.velnotia.device.internal.tools.helper;

import com.ralmevio.velnotia.device.api.model.mfbutton.ForceInfo;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pipetting event helper
 * 
 *
 */
public abstract class PipettingEventHelper {
    
    /* Internal data =========================================================*/
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PipettingEventHelper.class);

    private static final int START_PIPETTING = 0x0; // start
    private static final int END_PIPETTING = 0xF; // end
    
    /* Methods ===============================================================*/
    
    /**
     * extract events from the given stream
     * @param is the input stream
     * @return the pipetting event
     * @throws IOException when a problem occurs
     */
    public static PipettingEvent extractEvent(InputStream is) throws IOException {
        // Every caller goes through one class-wide lock, so only one event is decoded at a time.
        synchronized (PipettingEventHelper.class) {
            
            // buffers for the start packet, each force info and the end packet
            byte[] start = new byte[21];
            byte[] data = new byte[4];
            byte[] end = new byte[5];
            
            // The whole event must already be buffered, since the size check relies on
            // available(). A frame is a 21-byte start, n four-byte force infos and a 5-byte end:
            // 30 bytes gives one force info, and 28 bytes is rejected.
            int remaining = is.available() - start.length - end.length;
            
            // check
            if (remaining < 0 || remaining % data.length != 0) {
                throw new IOException(String.format("number of bytes is invalid : expecting (%d + n * %d + %d) bytes but having %s bytes", 
                        start.length, data.length, end.length, is.available()));
            }
            
            // number of force infos
            int nbForceInfos = remaining / data.length;
            
            // read the start of the event
            is.read(start);
            
            // decode
            PipettingEvent event = decodeStartPacket(start);
            
            // extract force infos
            for (int index = 0; index < nbForceInfos; index++) {
                
                // read
                is.read(data);
                
                // decode
                ForceInfo info = decodeEvent(data);
                
                // add
                event.getForceInfos().add(info);
            }
            
            // The end packet is read after the intermediate ones so its force info is appended
            // last.
            is.read(end);
            
            // add end informations
            decodeEndPacket(end, event);
            
            // The force info list holds the start entry, then the intermediate entries in stream
            // order, then the end entry.
            return event;
        }
    }

    /**
     * Start packet layout, 21 bytes: type (skipped), 8 firmware bytes, 4 user id, 2 application
     * id, 4 date in seconds, 2 start value.
     */
    private static PipettingEvent decodeStartPacket(byte[] data) throws IOException {
        PipettingEvent event = new PipettingEvent();
        
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        
        // read the type of the event
        is.read();
        
        // firmware version
        byte[] dataFirmwareVersion = new byte[8];
        is.read(dataFirmwareVersion);
        // Decoded with the platform default charset.
        event.setFirmwareVersion(new String(dataFirmwareVersion));
        
        // user id
        byte[] dataUserID = new byte[4];
        is.read(dataUserID);
        event.setUserID(IntegerHelper.fromBytes(dataUserID));
        
        // application id
        byte[] dataApplicationID = new byte[2];
        is.read(dataApplicationID);
        event.setApplicationID(IntegerHelper.fromBytes(dataApplicationID));
        
        // date
        byte[] date = new byte[4];
        is.read(date);
        // Multiplying by a long literal keeps the seconds-to-milliseconds conversion from
        // overflowing int.
        event.setDate(new Date(IntegerHelper.fromBytes(date) * 1000l));
        
        // value
        byte[] value = new byte[2];
        is.read(value);
        ForceInfo info = new ForceInfo();
        // The start entry always has number 0 and time 0.
        info.setNumber(START_PIPETTING);
        info.setTimeSinceStart(0);
        info.setValue(IntegerHelper.fromBytes(value));
        event.getForceInfos().add(info);
        
        return event;
    }

    /**
     * End packet layout, 5 bytes: byte 0 ignored, high nibble of byte 1 the score, low nibble of
     * byte 1 plus byte 2 a 12-bit time, bytes 3-4 the value.
     */
    private static void decodeEndPacket(byte[] data, PipettingEvent event) {
        ForceInfo info = new ForceInfo();
        
        // first byte : ignored
        byte ignoredByte = data[0];
                
        // high nibble of second byte : score
        int score = (data[1] & 0xF0) >> 4;
        
        // low 12 bits of the next 2 bytes : time since start (in units of 10)
        byte[] timeSinceStart = Arrays.copyOfRange(data, 1, 3);
        // Clears the score nibble on the copy so only 12 bits count: {0x35, 0x0A} gives score 3
        // and time 0x50A = 1290, times 10 = 12900.
        timeSinceStart[0] &= 0xF;
        int time = IntegerHelper.fromBytes(timeSinceStart) * 10;
        
        // next two bytes : value
        byte[] value = Arrays.copyOfRange(data, 3, 5);
        int force = IntegerHelper.fromBytes(value);
        
        // build
        info.setNumber(END_PIPETTING);
        info.setTimeSinceStart(time);
        info.setValue(force);
        event.getForceInfos().add(info);
        
        // final informations
        event.setScore(score);
    }

    /**
     * Intermediate packet layout, 4 bytes: high nibble the event number, next 12 bits the time,
     * last 2 bytes the value.
     */
    private static ForceInfo decodeEvent(byte[] data) {
        ForceInfo info = new ForceInfo();
        
        // high nibble of first byte : event number
        int number = (data[0] & 0xF0) >> 4;
        
        // low 12 bits of the first 2 bytes : time since start (in units of 10)
        byte[] timeSinceStart = Arrays.copyOfRange(data, 0, 2);
        // For example {0x21, 0x2C} gives number 2 and time 0x12C = 300, times 10 = 3000.
        timeSinceStart[0] &= 0xF;
        int time = IntegerHelper.fromBytes(timeSinceStart) * 10;
        
        // next two bytes : value
        byte[] value = Arrays.copyOfRange(data, 2, 4);
        int force = IntegerHelper.fromBytes(value);
        
        // build
        info.setNumber(number);
        info.setTimeSinceStart(time);
        info.setValue(force);
        
        return info;
    }
}
