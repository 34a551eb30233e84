/*
 * Finds USB serial devices on Windows from the ports jSerialComm reports. For each port it asks
 * WMI for Win32_PnPEntity entries whose Name contains the port name. It keeps only entries whose
 * Name holds exactly that COM port and whose PnPDeviceID carries VID and PID. The IDs are cut out
 * of the device ID with a MessageFormat pattern and converted by ByteHelper. Each scan queries
 * afresh, returns a new set and logs errors instead of throwing them.
 */
package com.ralmevio.velnotia.device.internal.tools.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.profesorfalken.wmi4java.WMI4Java;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinSerialDeviceSearcher implements SerialDeviceSearcher
{
    private static final String DEVICE_ID = "DeviceID";

    private static final String NAME = "Name";

    private static final String PNP_DEVICE_ID = "PnPDeviceID";

    private static final Logger LOGGER = LoggerFactory.getLogger(WinSerialDeviceSearcher.class);

    /**
     * Indices 0 and 1 capture the VID and PID. Index 2 absorbs the text before VID_, index 3 the
     * text between the VID's "&" and PID_, and index 4 everything after the PID's "&". Being
     * static, this one instance serves every call.
     */
    private static final MessageFormat VID_PID_MF = new MessageFormat("{2}VID_{0}&{3}PID_{1}&{4}");

    @Override
    @SuppressWarnings("unchecked")
    /**
     * For windows, works like this:
     * 1. Get all the ports
     * 2. Ask WMI for the PnP entities whose name contains the port name
     * 3. Get the PnP device ID
     * 4. parse the VID and PID out of it
     * 5. convert them to byte arrays
     */
    public Collection<SerialDeviceInfo> getSerialDeviceInfos()
    {
        final Collection<SerialDeviceInfo> serialDeviceInfos = new HashSet<SerialDeviceInfo>();

        try
        {
            // Any throwable other than a per-entry ParseException ends the whole scan and returns
            // the devices found so far; examples are a WMI failure or a null Name or PnPDeviceID.
            final SerialPort[] ports = SerialPort.getCommPorts();
            for (SerialPort port : ports)
            {
                String systemPortName = port.getSystemPortName();
                LOGGER.info("looking for properties of port {}", systemPortName);
                // let's select everything based on the COM port
                final List<Map> wmi = (List<Map>) (List) WMI4Java.get().properties(Arrays.asList(DEVICE_ID, NAME, PNP_DEVICE_ID))
                        .filters(Arrays.asList("$_.Name -like \"*" + systemPortName + "*\""))
                        .getWMIObjectList("Win32_PnPEntity");

                // The -like filter is a substring match, so for COM1 it also returns entries for
                // COM10 or COM11; the exact comparison below drops those.
                for (final Map currentMap : wmi)
                {
                    if (currentMap.isEmpty())
                    {
                        LOGGER.warn("no properties found for port {}", systemPortName);
                    }
                    else
                    {
                        LOGGER.info("having properties {} for port {}", currentMap, systemPortName);
                        final String name = (String) currentMap.get(NAME);
                        final String pnpDeviceId = (String) currentMap.get(PNP_DEVICE_ID);

                        // we make sure that it is a correct device id
                        if (pnpDeviceId.contains("PID") && pnpDeviceId.contains("VID"))
                        {
                            // extractCommPort returns null when Name lacks "COM", and null never
                            // equals the port name, so such entries are skipped.
                            if (systemPortName.equals(extractCommPort(name)))
                            {

                                // Turns every separator into "&" so the pattern's "&" literals
                                // line up: "USB\VID_0403&PID_6001\A123" becomes
                                // "USB&VID_0403&PID_6001&A123", which parses to VID "0403" and PID
                                // "6001".
                                final String sanitizedDeviceId = pnpDeviceId.replace("+", "&").replace("\\", "&");

                                // A ParseException thrown here skips only this entry, so the
                                // scan goes on with the remaining entries and ports.
                                final Object[] vidpid;
                                try
                                {
                                    vidpid = VID_PID_MF.parse(sanitizedDeviceId);
                                }
                                catch (final ParseException parseException)
                                {
                                    LOGGER.warn("could not read VID and PID from {}", pnpDeviceId, parseException);
                                    continue;
                                }

                                final byte[] vid = ByteHelper.fromString(vidpid[0].toString());
                                final byte[] pid = ByteHelper.fromString(vidpid[1].toString());

                                final SerialDeviceInfo serialDeviceInfo = new SerialDeviceInfo();
                                serialDeviceInfo.setName(name);
                                serialDeviceInfo.setPort(systemPortName);
                                serialDeviceInfo.setVid(vid);
                                serialDeviceInfo.setPid(pid);
                                serialDeviceInfos.add(serialDeviceInfo);
                                LOGGER.info("{} connected to OS", serialDeviceInfo);
                            }
                        }
                    }

                }
            }
        }
        catch (final Throwable throwable)
        {
            LOGGER.warn("following exception was thrown", throwable);
        }

        return serialDeviceInfos;
    }

    private String extractCommPort(String fullName)
    {
        LOGGER.info("extracting com port from {}", fullName);
        if (!fullName.contains("COM"))
        {
            LOGGER.warn("{} does not contain 'COM'", fullName);
            return null;
        }

        // Uses the first "COM" in the name; for "USB Serial Port (COM12)" the suffix is "COM12)",
        // and the loop below stops at index 5 on ")", giving "COM12".
        final String sufix = fullName.substring(fullName.indexOf("COM"));

        int i = 3;// "COM" is always 3 chars long

        // Stops at the first non-digit or at the end of the string, so a name with no digits after
        // COM yields just "COM".
        while (i < sufix.length() && Character.isDigit(sufix.charAt(i)))
        {
            i++;
        }

        final String extractedPort = sufix.substring(0, i);
        return extractedPort;
    }

}
