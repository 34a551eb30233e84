/*
 * Stands in for a program that uses the device API (the library's caller): it connects to the USB Pipetman on the
 * port given as argument (e.g. the USB pipette stand-in's) and runs one call of each group, printing the results.
 * On Windows and macOS, DeviceAPIManager.getAvailableUSBConnectors() finds the port; here it is named.
 */
package standin;

import com.ralmevio.velnotia.device.api.comm.usb.USBConnector;
import com.ralmevio.velnotia.device.api.model.pipetman.AspirateSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetMode;
import com.ralmevio.velnotia.device.api.pipette.pipetman.USBPipetmanAPI;
import com.ralmevio.velnotia.device.internal.comm.usb.impl.USBConnectorImpl;
import com.ralmevio.velnotia.device.internal.tools.serial.SerialDeviceInfo;

public class DeviceApiExample {

    public static void main(String[] args) throws Exception {
        SerialDeviceInfo info = new SerialDeviceInfo();
        info.setName("Pipetman");
        info.setPort(args[0]);
        USBConnector connector = new USBConnectorImpl(info);

        USBPipetmanAPI api = connector.open();
        try {
            System.out.println("identity:    " + api.getPipetmanMIdentifier() + ", serial " + api.getSerialNumber());
            System.out.println("maintenance: " + api.getMaintenanceConfiguration());
            System.out.println("adjustment:  " + api.getCustomerVolumeAdjustment());
            api.setPipetMode(new PipetMode(100.0, AspirateSpeed.THREE, DispenseSpeed.FOUR));
            System.out.println("settings:    volume limit " + api.getVolumeLimit() + ", PIPET mode 100.0 set");
            System.out.println("protocols:   " + api.getAllPipetteProtocols());
            System.out.println("firmware:    " + api.getComponentsStatus());
        } finally {
            api.close();
        }
    }
}
