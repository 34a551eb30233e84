package com.ralmevio.velnotia.device.internal.tools.helper;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * serial port helper
 * 
 *
 */
public abstract class SerialPortHelper {

    /* Internal data =========================================================*/
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SerialPortHelper.class);
    
    /**
     * Every port opened here uses this fixed rate.
     */
    private static final int BAUD_RATE = 38400;
    
    /* Methods ===============================================================*/
    
    /**
     * open a port
     * @param port the port name
     * @return the opened port
     * @throws IOException when a problem occurs
     */
    public static SerialPort openPort(String port) throws IOException {
        LOGGER.info("opening serial port {} ...", port);
        
        SerialPort result = SerialPort.getCommPort(port);
        
        // set baudrate
        result.setBaudRate(BAUD_RATE);
        
        // open port
        if (!result.openPort()) {
            throw new IOException(String.format("impossible to open port %s", port));
        }
        
        // Logs the rate the port reports after opening.
        LOGGER.info("baudrate is {}", result.getBaudRate());

        return result;
    }
    
    /**
     * check if a given port is already opened
     * @param port the port name
     * @return true if the port is opened
     */
    public static boolean isOpen(String port) {
        // Infers "open" from a failed open attempt, whatever the reason for the failure. A free
        // port is briefly opened by this probe, and it is always closed again.
        LOGGER.info("checking if serial port {} is already open ...", port);
        boolean result = false;
        
        SerialPort commPort = SerialPort.getCommPort(port);
        
        try {
            result = !commPort.openPort();
            
            LOGGER.info("port {} is open -> {}", port, result);
            
        } finally {
            commPort.closePort();
        }
        
        return result;
    }
}
