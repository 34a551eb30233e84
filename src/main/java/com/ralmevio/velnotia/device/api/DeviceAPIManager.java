package com.ralmevio.velnotia.device.api;

import com.ralmevio.velnotia.device.api.comm.ble.BLEConnector;
import com.ralmevio.velnotia.device.api.comm.usb.USBConnector;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.bg.BLED112Connector;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.mac.CBConnector;
import com.ralmevio.velnotia.device.internal.comm.usb.impl.USBConnectorImpl;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.OSHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.SerialPortHelper;
import com.ralmevio.velnotia.device.internal.tools.serial.MacSerialDeviceSearcher;
import com.ralmevio.velnotia.device.internal.tools.serial.SerialDeviceInfo;
import com.ralmevio.velnotia.device.internal.tools.serial.SerialDeviceSearcher;
import com.ralmevio.velnotia.device.internal.tools.serial.WinSerialDeviceSearcher;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Used for getting BLE available connectors or USB available connectors. Also used to check the version of the API.
 * </p>
 * 
 */
public abstract class DeviceAPIManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceAPIManager.class);

    /**
     * Loaded once when the class initialises. If the "api-version" bundle is missing, getBundle
     * throws, so the class fails to load and no method here can be used.
     */
    private static final ResourceBundle VERSION = ResourceBundle.getBundle("api-version");

    /**
     * Compared with Arrays.equals against the ids the serial searchers report, so length and byte
     * order must match what those searchers produce.
     */
    private static final byte[] USB_PIPETMAN_VID = ByteHelper.fromString("0x1fd0");
    private static final byte[] USB_PIPETMAN_PID = ByteHelper.fromString("0x0102");

    private static final byte[] BLED112_VID = ByteHelper.fromString("0x2458");
    private static final byte[] BLED112_PID = ByteHelper.fromString("0x0001");

    /**
     * Private constructor to force the use of static methods.
     */
    private DeviceAPIManager() {
        // nothing here
    }

    /**
     * Returns the version of the API.
     * 
     * @return a string containing the version
     */
    public static String getAPIVersion() {
        // Throws MissingResourceException, not DeviceAPIException, if the bundle has no "version"
        // key.
        return VERSION.getString("version");
    }

    /**
     * <p>
     * Returns a collection of available connectors for BLE Pipetman devices (for example, BLED112 dongles, Mac OS Bluetooth, etc.).
     * </p>
     * 
     * @return a collection of {@link BLEConnector}
     * @throws DeviceAPIException if an error occurs while scanning the BLE connectors
     */
    public static Collection<BLEConnector> getAvailableBLEConnectors() throws DeviceAPIException {
        // The result is a new set on every call, with no order. It is empty, never null, when
        // nothing matches.
        LOGGER.info("getting available BLE connectors...");

        Collection<BLEConnector> connectors = new HashSet<BLEConnector>();

        // On Mac the only BLE connector is CBConnector, and serial BLED112 dongles are not
        // scanned. On other systems the scan goes through getSerialDeviceSearcher, which throws on
        // anything but Windows.
        if (OSHelper.isMac()) {
            LOGGER.info("OS is Mac");
            connectors.add(new CBConnector());
        } else {
            for (SerialDeviceInfo infos : getSerialDeviceSearcher().getSerialDeviceInfos()) {
                // A dongle whose port is already open is left out, so it is not offered again
                // while in use.
                if (isBLED112(infos.getVid(), infos.getPid()) && !SerialPortHelper.isOpen(infos.getPort())) {
                    LOGGER.info("detecting {} as BLED112", infos);
                    connectors.add(new BLED112Connector(infos));
                }
            }
        }

        return connectors;
    }

    /**
     * <p>
     * Returns a collection of available connectors for USB Pipetman devices.
     * </p>
     * 
     * @return a collection of {@link USBConnector}
     * @throws DeviceAPIException if an error occurs while scanning the USB connectors
     */
    public static Collection<USBConnector> getAvailableUSBConnectors() throws DeviceAPIException {
        LOGGER.info("getting USB connectors...");
        // Throws DeviceAPIException on systems other than Windows and Mac, instead of returning an
        // empty set.
        SerialDeviceSearcher searcher = getSerialDeviceSearcher();

        Collection<USBConnector> usbConnectors = new HashSet<USBConnector>();
        for (SerialDeviceInfo infos : searcher.getSerialDeviceInfos()) {
            // Both ids must match, and ports already open are skipped, as in the BLE scan.
            if (isUSBPipetman(infos.getVid(), infos.getPid()) && !SerialPortHelper.isOpen(infos.getPort())) {
                LOGGER.info("detecting {} as USB Pipetman", infos);
                usbConnectors.add(new USBConnectorImpl(infos));
            }
        }

        return usbConnectors;
    }

    /**
     * <p>
     * Returns {@link SerialDeviceSearcher} object depending on the OS (Windows or Mac).
     * </p>
     * 
     * @return a {@link SerialDeviceSearcher} object
     * @throws DeviceAPIException if no {@link SerialDeviceSearcher} object is available for the current OS
     */
    private static SerialDeviceSearcher getSerialDeviceSearcher() throws DeviceAPIException {
        // A new searcher is built on each call and nothing is cached between scans.
        SerialDeviceSearcher searcher = null;
        if (OSHelper.isWindows()) {
            LOGGER.info("OS is Windows");
            searcher = new WinSerialDeviceSearcher();
        } else if (OSHelper.isMac()) {
            LOGGER.info("OS is Mac");
            searcher = new MacSerialDeviceSearcher();
        } else {
            throw new DeviceAPIException("no serial device searcher available for this OS...");
        }
        return searcher;
    }

    /**
     * <p>
     * Returns {@code true} if the serial device with the given <tt>vid</tt> and <tt>pid</tt> is a USB Pipetman, {@code false} otherwise.
     * </p>
     * 
     * @param vid the vendor id
     * @param pid the product id
     * @return {@code true} if the serial device with the given <tt>vid</tt> and <tt>pid</tt> is a USB Pipetman, {@code false} otherwise
     */
    private static boolean isUSBPipetman(byte[] vid, byte[] pid) {
        // A null vid or pid gives false, since Arrays.equals with one null array is false.
        return Arrays.equals(USB_PIPETMAN_VID, vid) && Arrays.equals(USB_PIPETMAN_PID, pid);
    }

    /**
     * <p>
     * Returns {@code true} if the serial device with the given <tt>vid</tt> and <tt>pid</tt> is a BLED112 dongle, {@code false} otherwise.
     * </p>
     * 
     * @param vid the vendor id
     * @param pid the product id
     * @return {@code true} if the serial device with the given <tt>vid</tt> and <tt>pid</tt> is a BLED112 dongle, {@code false} otherwise
     */
    private static boolean isBLED112(byte[] vid, byte[] pid) {
        return Arrays.equals(BLED112_VID, vid) && Arrays.equals(BLED112_PID, pid);
    }
}
