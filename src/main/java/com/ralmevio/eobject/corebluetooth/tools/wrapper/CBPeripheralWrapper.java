package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

import com.ralmevio.eobject.corebluetooth.tools.delegate.CBPeripheralDelegate;
import com.ralmevio.eobject.corebluetooth.tools.exception.CoreBluetoothException;
import com.ralmevio.eobject.corebluetooth.tools.model.CBRemoteGATTListener;
import com.sun.jna.Memory;

import java.util.ArrayList;
import java.util.List;

/**
 * A CBPeripheral. Discovery blocks until its delegate has answered; reads, writes and
 * notifications are requests whose results reach the CBRemoteGATTListener through the
 * CBPeripheralDelegate.
 */
public class CBPeripheralWrapper {

    /**
     * CBCharacteristicWriteWithResponse: the peripheral confirms through didWriteValueForCharacteristic
     */
    private static final long WRITE_WITH_RESPONSE = 0L;

    /**
     * the CBPeripheral, passed to the CBCentralManager requests
     */
    final Proxy peripheral;

    private final CBPeripheralDelegate delegate = new CBPeripheralDelegate();

    public CBPeripheralWrapper(Proxy peripheral) {
        this.peripheral = peripheral;
        // CoreBluetooth connects only a peripheral the application keeps a strong reference to
        peripheral.send("retain");
    }

    /**
     * The 16 bytes of the NSUUID CoreBluetooth gives the peripheral (macOS hides the BLE address).
     */
    public byte[] getIdentifier() throws CoreBluetoothException {
        Proxy identifier = peripheral.sendProxy("identifier");
        if (identifier == null) {
            throw new CoreBluetoothException("peripheral has no identifier");
        }
        Memory bytes = new Memory(16);
        identifier.send("getUUIDBytes:", bytes);
        return bytes.getByteArray(0, 16);
    }

    public String getName() {
        Object name = peripheral.send("name");
        return name == null ? null : name.toString();
    }

    public void setRemoteGATTListener(CBRemoteGATTListener remoteGATTListener) {
        delegate.setRemoteGATTListener(remoteGATTListener);
    }

    /**
     * Discovers the services, then their characteristics, then the descriptors of these, each
     * step waiting for the delegate callbacks of the previous one.
     */
    public void discover() throws CoreBluetoothException {
        peripheral.send("setDelegate:", delegate);
        delegate.startDiscovery();
        peripheral.send("discoverServices:", (Object) null);
        delegate.awaitDiscoveries(1);

        int count = 0;
        for (CBServiceWrapper service : getServices()) {
            peripheral.send("discoverCharacteristics:forService:", null, service.service);
            count++;
        }
        delegate.awaitDiscoveries(count);

        count = 0;
        for (CBServiceWrapper service : getServices()) {
            for (CBCharacteristicWrapper characteristic : service.getCharacteristics()) {
                peripheral.send("discoverDescriptorsForCharacteristic:", characteristic.characteristic);
                count++;
            }
        }
        delegate.awaitDiscoveries(count);
    }

    public Iterable<CBServiceWrapper> getServices() throws CoreBluetoothException {
        Proxy services = peripheral.sendProxy("services");
        if (services == null) {
            throw new CoreBluetoothException("services of peripheral not discovered");
        }
        List<CBServiceWrapper> list = new ArrayList<CBServiceWrapper>();
        for (Object service : new NSArrayWrapper(services).getList()) {
            list.add(new CBServiceWrapper((Proxy) service));
        }
        return list;
    }

    /**
     * Notified values arrive through didUpdateValueForCharacteristic.
     */
    public void setNotifyValue(boolean enabled, CBCharacteristicWrapper characteristic) {
        peripheral.send("setNotifyValue:forCharacteristic:", enabled, characteristic.characteristic);
    }

    public void writeValueForCharacteristic(byte[] value, CBCharacteristicWrapper characteristic) {
        Memory bytes = new Memory(Math.max(1, value.length));
        bytes.write(0, value, 0, value.length);
        Proxy data = Client.getInstance().sendProxy("NSData", "dataWithBytes:length:", bytes, (long) value.length);
        peripheral.send("writeValue:forCharacteristic:type:", data, characteristic.characteristic, WRITE_WITH_RESPONSE);
    }

    /**
     * The value arrives through didUpdateValueForCharacteristic.
     */
    public void readCharacteristic(CBCharacteristicWrapper characteristic) {
        peripheral.send("readValueForCharacteristic:", characteristic.characteristic);
    }
}
