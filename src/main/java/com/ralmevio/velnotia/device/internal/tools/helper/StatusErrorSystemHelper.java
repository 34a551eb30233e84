package com.ralmevio.velnotia.device.internal.tools.helper;

import com.ralmevio.velnotia.device.api.model.ble.StatusErrorSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * status helper
 * 
 *
 */
public abstract class StatusErrorSystemHelper {
    
    /* Internal logger =======================================================*/
    
    private static final Logger LOGGER = LoggerFactory.getLogger(StatusErrorSystemHelper.class);

    /* Methods ===============================================================*/
    
    /**
     * extract the status from a byte
     * @param value the byte to read
     * @return the status
     */
    public static StatusErrorSystem fromByte(byte value) {
        // Bit map: 0x80 service alarm deactivated, 0x40 mode, 0x02 low battery, 0x01 force sensor
        // alarm; bits 0x04 to 0x20 are ignored. The & promotes to int, so the > 0 test works for
        // negative bytes. For example 0xC3 sets all four flags.
        StatusErrorSystem battery = new StatusErrorSystem();
        
        // service alarm deactivation
        battery.setServiceAlarmDeactivated((value & 0x80) > 0);
        
        // mode
        battery.setMode((value & 0x40) > 0);
        
        // battery
        battery.setLowBatteryLevel((value & 0x02) > 0);
        
        // force sensor 
        battery.setForceSensorAlarm((value & 0x01) > 0);

        return battery;
    }
    
    /**
     * convert the status into a byte
     * @param value the status
     * @return the byte
     */
    public static byte toByte(StatusErrorSystem value) {
        // The inverse of fromByte. The unmapped bits are always written as zero, so a round trip
        // clears them.
        byte status = 0;

        // service alarm deactivation
        status |= (value.getServiceAlarmDeactivated() ? 0x80 : 0x00);
        
        // mode
        status |= (value.getMode() ? 0x40 : 0x00);
        
        // battery
        status |= (value.getLowBatteryLevel() ? 0x02 : 0x00);
        
        // force sensor 
        status |= (value.getForceSensorAlarm() ? 0x01 : 0x00);

        // With all four flags set the result is 0xC3, which is -61 as a signed byte.
        return status;
    }    
}
