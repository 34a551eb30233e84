/*
 * Finds USB serial devices on macOS by joining two sources: tty port names from jSerialComm,
 * captured once in the constructor, and the text output of system_profiler SPUSBDataType, read on
 * each scan. The scan walks that output line by line and remembers the latest Product ID and
 * Vendor ID. When a Serial Number value is the tail of a known port name, it records a device with
 * those IDs and that port name. Ports that appear after construction are never matched, because
 * the name set is not refreshed.
 */
package com.ralmevio.velnotia.device.internal.tools.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacSerialDeviceSearcher implements SerialDeviceSearcher
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MacSerialDeviceSearcher.class);

    /**
     * Filled only by the constructor and searched by getPortName.
     */
    private Set<String> portNames_ = new HashSet<>();

    public MacSerialDeviceSearcher()
    {
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports)
        {
            if (port.getSystemPortName().startsWith("tty"))
            {
                LOGGER.info("detected serial port {}", port.getSystemPortName());
                portNames_.add(port.getSystemPortName());
            }
        }
    }

    @Override
    public Collection<SerialDeviceInfo> getSerialDeviceInfos()
    {
        final Collection<SerialDeviceInfo> serialDeviceInfos = new HashSet<SerialDeviceInfo>();

        try
        {
            // Any failure here or while parsing ends the scan at the outer catch, and the devices
            // collected before it are returned, possibly none; a matched line without a colon is
            // one such failure, since split(":")[1] then throws.
            final Process process = Runtime.getRuntime().exec("system_profiler SPUSBDataType");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Both start null and persist from one device block to the next, so each Serial Number
            // line pairs with whatever ID lines were read last.
            byte[] lastSeenPid = null;
            byte[] lastSeenVid = null;

            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.contains("Product ID"))
                    {
                        // Keeps only the first word after the colon, so "Product ID: 0x6001 extra"
                        // yields "0x6001".
                        final String productId = line.split(":")[1].trim().split(" ")[0];
                        lastSeenPid = ByteHelper.fromString(productId);
                    }
                    else if (line.contains("Vendor ID"))
                    {
                        final String vid = line.split(":")[1].trim().split(" ")[0];
                        lastSeenVid = ByteHelper.fromString(vid);
                    }
                    else if (line.contains("Serial Number"))
                    {
                        final String extractedSerial = line.split(":")[1].trim();
                        // With port tty.usbserial-A123 known, serial A123 matches because the port
                        // name ends with it; a serial that matches no port adds nothing.
                        final String extractedPortName = getPortName(extractedSerial);
                        if (extractedPortName != null)
                        {
                            final SerialDeviceInfo serialDeviceInfo = new SerialDeviceInfo();
                            serialDeviceInfo.setPid(lastSeenPid);
                            serialDeviceInfo.setVid(lastSeenVid);
                            serialDeviceInfo.setName(extractedPortName);
                            serialDeviceInfo.setPort(extractedPortName);
                            serialDeviceInfos.add(serialDeviceInfo);
                            LOGGER.info("{} connected to OS", serialDeviceInfo);
                        }
                    }
                }
            }
            finally
            {
                // The streams are closed before destroy, and destroy sits in its own finally so
                // the child process is ended even if a close throws.
                try
                {
                    reader.close();
                    process.getErrorStream().close();
                    process.getOutputStream().close();
                }
                finally
                {
                    process.destroy();
                }
            }

        }
        catch (final Throwable throwable)
        {
            LOGGER.error("following exception was thrown", throwable);
        }

        return serialDeviceInfos;
    }

    private String getPortName(String suffix)
    {
        // Returns the first name ending with suffix in the set's iteration order, which HashSet
        // does not fix when several names match.
        for (String portName : portNames_)
        {
            if (portName.endsWith(suffix))
            {
                return portName;
            }
        }
        return null;
    }
}
