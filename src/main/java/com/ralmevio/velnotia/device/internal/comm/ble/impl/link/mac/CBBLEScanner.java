/*
 * Scans for BLE peripherals through a CoreBluetooth central manager wrapper and passes each
 * discovery to a BLEDevListener. The constructor checks the manager's status and waits for it to
 * reach POWERED_ON, and refuses to build a scanner otherwise. scan() stores the caller's listener
 * in a field, registers this object as the manager's scan listener, starts scanning, blocks for
 * the delay, then stops scanning and clears the field. onScan is the manager's callback: it
 * decodes the advertisement data and forwards the result through that field, so a discovery that
 * arrives while no scan() call is running is only logged as a warning.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.mac;

import ca.weblite.objc.Proxy;

import com.ralmevio.eobject.corebluetooth.tools.model.CBAdvertisementDataKeys;
import com.ralmevio.eobject.corebluetooth.tools.model.CBBLEStatus;
import com.ralmevio.eobject.corebluetooth.tools.model.CBScanListener;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBCentralManagerWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBPeripheralWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBUUIDWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.NSArrayWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.NSDataWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.NSDictionaryWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.NSNumberWrapper;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDevListener;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEScanner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title : CBBLEScanner.java </p>
 * <p>Description : CBBLEScanner </p>
 */

public class CBBLEScanner implements BLEScanner, CBScanListener {
    
    // --------------------------------------------------------------------- //
    // --- Attributes --------------------------------------------------- //
    // --------------------------------------------------------------------- //

    private static final Logger LOGGER = LoggerFactory.getLogger(CBBLEScanner.class);

    /**
     * corebluetooth manager
     */
    private CBCentralManagerWrapper manager;
    

    /**
     * bleDevListener
     */
    private BLEDevListener listener;

    // --------------------------------------------------------------------- //
    // --- Constructor -------------------------------------------------- //
    // --------------------------------------------------------------------- //
    
    /**
     * <p>CBBLEScanner Constructor</p>
     *
     * @param manager
     * @throws DeviceAPIException
     */
    public CBBLEScanner(CBCentralManagerWrapper manager) throws DeviceAPIException {
        super();

        // 1. initialize the manager
        this.manager = manager;


        // 2. waiting until corebluetooth core is powered on
        CBBLEStatus status = manager.getCBBLEStatus();
        //retry up to five times
        for (int i=0; i < 5 && status != CBBLEStatus.POWERED_ON; i++) {
            // Each retry sleeps one second, so five retries wait at most about five seconds. An
            // interrupt ends the wait and keeps the thread's interrupt status.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            status = manager.getCBBLEStatus();
        }
        
        // The status is logged whether or not the wait succeeded, so the log shows the final state
        // before any exception.
        LOGGER.info("status of bluetooth is {}", status);
        
        // 3. if powered off, throwing a DeviceAPIException
        if (status != CBBLEStatus.POWERED_ON) {
            // Example: if every status read returns something other than POWERED_ON, the first
            // check plus five one-second retries pass and this throws, so no scanner object is
            // created.
            throw new DeviceAPIException(String.format("please check your BLE module : actual status is %s", status));
        }

    }

    // --------------------------------------------------------------------- //
    // --- Methods -------------------------------------------------- //
    // --------------------------------------------------------------------- //
   
    /**
     * @see com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEScanner#close()
     */
    public void close() {
        // Only logs. It does not stop a scan or release the manager.
        LOGGER.info("closing channel...");
    }

    /**
     * @see com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEScanner#scan(int, com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDevListener)
     */
    @Override
    public void scan(int delay, BLEDevListener listener) throws DeviceAPIException {
        LOGGER.info("scanning pipettes, delay={}ms...", delay);
        
        //checking status of bluetooth scanner
        CBBLEStatus status = manager.getCBBLEStatus();
        // The status is checked again because it can change after construction. Unlike the
        // constructor, this check has no retry.
        if (status != CBBLEStatus.POWERED_ON) {
            throw new DeviceAPIException(String.format("please check your BLE module : actual status is %s", status));
        }
        
        //scanning devices
        try {
            // The field is set before the listener is registered and the scan starts, so the
            // earliest discoveries already find a listener.
            this.listener = listener;
            manager.setScanListener(this);
            manager.startScan();
            // The calling thread is blocked for delay milliseconds while discoveries arrive
            // through onScan. A negative delay makes Thread.sleep throw IllegalArgumentException,
            // which the catch below wraps in a DeviceAPIException.
            Thread.sleep(delay);
            
        } catch (Throwable t) {
            // Any failure, including an interrupt of the sleep, becomes a DeviceAPIException. The
            // original error is kept as the cause.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            DeviceAPIException ex = new DeviceAPIException(String.format("scanning pipettes failed due to the error : %s", t.getMessage()));
            ex.initCause(t);
            throw ex;
            
        } finally {
            // The finally block runs on success and on every failure, even when startScan itself
            // threw. Scanning is therefore stopped after each call.
            manager.stopScan();
            // After this line, late onScan calls find no listener and only log a warning, so they
            // never reach a caller that has already returned.
            this.listener =  null;
        }
    }

    
    // --------------------------------------------------------------------- //
    // --------------------------------------------------------------------- //
    // --- other methods --------------------------------------------------- //
    // --------------------------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * <p>Called when a peripheral is discovered. The connectable flag, the manufacturer data
     * and the service UUIDs are extracted from the advertisement data, then the device
     * is passed to the listener.</p>
     */
    public void onScan(CBPeripheralWrapper cbPeripheral, int rssi, NSDictionaryWrapper advData) {
        // Every Throwable is caught and logged, so a bad advertisement entry never propagates back
        // into the manager's callback.
        try {
            NSNumberWrapper connectable;
            NSDataWrapper manData;
            // If a key is absent, its default is kept: not connectable, null manufacturer data and
            // an empty UUID set.
            boolean isConnectable = false;
            byte[] manufacturerData = null;
            NSArrayWrapper serviceArray;
            // A Set of byte arrays compares by identity, so each UUID read adds its own entry even
            // when two have equal bytes.
            Set<byte[]> serviceUuids = new HashSet<byte[]>();
            Set<?> keys;
            Iterator<?> iterator;

            keys = advData.getMap().entrySet();
            iterator = keys.iterator();

            // attempting to extract the data using entrySet() and a iterator
            while (iterator.hasNext()) {
                // Each entry's key is compared by equals with the value of each known key
                // constant. A matching branch continues to the next entry, and keys that match
                // none are skipped.
                Map.Entry<?, ?> mapentry = (Map.Entry<?, ?>) iterator.next();
                if (mapentry.getKey().equals(CBAdvertisementDataKeys.IS_CONNECTABLE_KEY.getValue())) {
                    connectable = new NSNumberWrapper((Proxy) mapentry.getValue());
                    isConnectable = connectable.getBoolean();
                    
                    continue;
                }
                if (mapentry.getKey().equals(CBAdvertisementDataKeys.MANUFACTURER_DATA_KEY.getValue())) {
                    manData = new NSDataWrapper((Proxy) mapentry.getValue());
                    manufacturerData = manData.getBytes();
                    
                    continue;
                }
                if (mapentry.getKey().equals(CBAdvertisementDataKeys.SERVICE_UUIDs_KEY.getValue())) {
                    serviceArray = new NSArrayWrapper((Proxy) mapentry.getValue());
                    List<?> tempList = serviceArray.getList();
                    
                    for (Object o : tempList) {
                        // Each array element is cast to Proxy and wrapped, and the UUID's bytes
                        // are added to the set.
                        CBUUIDWrapper cuuw = new CBUUIDWrapper((Proxy) o);
                        serviceUuids.add(cuuw.getBytes());
                        
                    }
                    continue;
                }
            }
            
            // creating peripheral
            CBPeripheralWrapper target = cbPeripheral;
            // A new CBBLEDev is built for each callback, even when the same peripheral is reported
            // again.
            CBBLEDev bleDev = new CBBLEDev(manager, target);
            // The field is read once into a local variable. A clear made by scan()'s finally block
            // therefore cannot null it between the check and the call.
            BLEDevListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onBLEDevScanned(bleDev, isConnectable, serviceUuids, manufacturerData);
                
            } else {
                LOGGER.warn("bleDevListener not set");
                
            }
            
        } catch (Throwable t) {
            LOGGER.error("following exception was thrown", t);
        }
    }

}
