/*
 * Stands in for a program that uses the device API (the library's caller): it connects to the USB Pipetman on the
 * port given as argument (e.g. the USB pipette stand-in's) and runs one call of each group, printing the results.
 * On Windows and macOS, DeviceAPIManager.getAvailableUSBConnectors() finds the port; here it is named. With a
 * second argument, the port of a BLED112 dongle (e.g. the dongle stand-in's), it scans and reads a BLE Pipetman.
 */
package standin;

import com.ralmevio.velnotia.device.api.comm.ble.BLEChannel;
import com.ralmevio.velnotia.device.api.comm.ble.BLEDeviceListener;
import com.ralmevio.velnotia.device.api.comm.ble.BLEMFButton;
import com.ralmevio.velnotia.device.api.comm.ble.BLEPipetman;
import com.ralmevio.velnotia.device.api.comm.ble.DFUBLEPipetman;
import com.ralmevio.velnotia.device.api.comm.usb.USBConnector;
import com.ralmevio.velnotia.device.api.model.pipetman.AspirateSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetMode;
import com.ralmevio.velnotia.device.api.pipette.pipetman.BLEPipetmanAPI;
import com.ralmevio.velnotia.device.api.pipette.pipetman.USBPipetmanAPI;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.bg.BLED112Connector;
import com.ralmevio.velnotia.device.internal.comm.usb.impl.USBConnectorImpl;
import com.ralmevio.velnotia.device.internal.tools.serial.SerialDeviceInfo;

import java.util.ArrayList;
import java.util.List;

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

        if (args.length > 1) {
            // BLE pipettes through a BLED112 dongle on the port given second (on Windows,
            // DeviceAPIManager.getAvailableBLEConnectors() finds it)
            SerialDeviceInfo dongle = new SerialDeviceInfo();
            dongle.setPort(args[1]);
            BLEChannel channel = new BLED112Connector(dongle).open();
            List<BLEPipetman> pipetmans = new ArrayList<>();
            try {
                channel.scan(1000, new BLEDeviceListener() {
                    @Override
                    public void onScanningPipetman(BLEPipetman pipetman) {
                        pipetmans.add(pipetman);
                    }

                    @Override
                    public void onScanningMFButton(BLEMFButton mfButton) {
                        System.out.println("BLE:         MF button " + mfButton.getAdvertisingInfo());
                    }

                    @Override
                    public void onScanningDFU(DFUBLEPipetman dfu) {
                        System.out.println("BLE:         DFU target " + dfu.getAddress());
                    }
                });
                BLEPipetmanAPI ble = pipetmans.get(0).connect();
                try {
                    System.out.println("BLE:         " + pipetmans.get(0).getAdvertisingInfo() + ", serial "
                            + ble.getSerialNumber() + ", clock " + ble.getCurrentDate());
                } finally {
                    ble.close();
                }
            } finally {
                channel.close();
            }
        }
    }
}
