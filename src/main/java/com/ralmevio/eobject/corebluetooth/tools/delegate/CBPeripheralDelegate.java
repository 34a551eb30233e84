/*
 * Turns CBPeripheral callbacks into Java. Every discovery answer, whether for services,
 * characteristics or descriptors, releases one semaphore permit and records its error if it has
 * one, so discover() can call startDiscovery and then awaitDiscoveries with the number of requests
 * it sent. Value updates and write confirmations are forwarded to the current CBRemoteGATTListener
 * with the characteristic's UUID bytes; their failures, and notification-state errors, are only
 * logged. The listener and error fields are volatile because callbacks run on the dispatch queue
 * while the waiting happens on the caller's thread.
 */
package com.ralmevio.eobject.corebluetooth.tools.delegate;

import ca.weblite.objc.NSObject;
import ca.weblite.objc.Proxy;
import ca.weblite.objc.annotations.Msg;

import com.ralmevio.eobject.corebluetooth.tools.exception.CoreBluetoothException;
import com.ralmevio.eobject.corebluetooth.tools.model.CBRemoteGATTListener;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBCharacteristicWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.NSDataWrapper;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Objective-C object implementing CBPeripheralDelegate: counts the discovery answers and hands
 * values and write confirmations to the CBRemoteGATTListener.
 */
public class CBPeripheralDelegate extends NSObject {

    private static final Logger LOGGER = LoggerFactory.getLogger(CBPeripheralDelegate.class);

    /**
     * The limit applies to each awaitDiscoveries call, not to the whole discovery.
     */
    private static final long DISCOVERY_TIMEOUT_S = 10;

    /**
     * Starts with no permits; each discovery callback adds one.
     */
    private final Semaphore discoveries = new Semaphore(0);

    /**
     * Keeps only the latest error reported since startDiscovery; null means no error so far.
     */
    private volatile String discoveryError;

    private volatile CBRemoteGATTListener remoteGATTListener;

    public CBPeripheralDelegate() {
        super();
        init("NSObject");
    }

    public void setRemoteGATTListener(CBRemoteGATTListener remoteGATTListener) {
        this.remoteGATTListener = remoteGATTListener;
    }

    public void startDiscovery() {
        // Discards permits left over from an earlier round, such as callbacks that came after a
        // timeout, so they are not counted against the new requests.
        discoveries.drainPermits();
        discoveryError = null;
    }

    /**
     * Waits for count discovery callbacks and fails if one of them reported an error.
     */
    public void awaitDiscoveries(int count) throws CoreBluetoothException {
        try {
            // Acquires all count permits at once; with count 0 it succeeds immediately, as it does
            // for a peripheral with no services.
            if (!discoveries.tryAcquire(count, DISCOVERY_TIMEOUT_S, TimeUnit.SECONDS)) {
                throw new CoreBluetoothException("discovery not finished within " + DISCOVERY_TIMEOUT_S + " s");
            }
        } catch (InterruptedException e) {
            throw new CoreBluetoothException("discovery interrupted");
        }
        // Checked only after all answers have arrived, so an error in any of them fails the whole
        // step: with 3 services of which one fails, it still waits for 3 permits and then throws.
        if (discoveryError != null) {
            throw new CoreBluetoothException("discovery failed : " + discoveryError);
        }
    }

    @Msg(selector = "peripheral:didDiscoverServices:", signature = "v@:@@")
    public void didDiscoverServices(Proxy peripheral, Proxy error) {
        discovered(error);
    }

    @Msg(selector = "peripheral:didDiscoverCharacteristicsForService:error:", signature = "v@:@@@")
    public void didDiscoverCharacteristicsForService(Proxy peripheral, Proxy service, Proxy error) {
        discovered(error);
    }

    @Msg(selector = "peripheral:didDiscoverDescriptorsForCharacteristic:error:", signature = "v@:@@@")
    public void didDiscoverDescriptorsForCharacteristic(Proxy peripheral, Proxy characteristic, Proxy error) {
        discovered(error);
    }

    /**
     * Answers both readValueForCharacteristic and notifications.
     */
    @Msg(selector = "peripheral:didUpdateValueForCharacteristic:error:", signature = "v@:@@@")
    public void didUpdateValueForCharacteristic(Proxy peripheral, Proxy characteristic, Proxy error) {
        CBRemoteGATTListener remoteGATTListener = this.remoteGATTListener;
        // A failed read or notification is only logged, and the listener never hears of it.
        if (error != null) {
            LOGGER.warn("value update failed : {}", error);
        } else if (remoteGATTListener != null) {
            // The new value is read from the characteristic's value property; a nil value gives an
            // empty array.
            remoteGATTListener.onRemoteCharacteristicChanged(new CBCharacteristicWrapper(characteristic).getUuid(),
                    new NSDataWrapper(characteristic.sendProxy("value")).getBytes());
        }
    }

    @Msg(selector = "peripheral:didWriteValueForCharacteristic:error:", signature = "v@:@@@")
    public void didWriteValueForCharacteristic(Proxy peripheral, Proxy characteristic, Proxy error) {
        CBRemoteGATTListener remoteGATTListener = this.remoteGATTListener;
        if (error != null) {
            LOGGER.warn("write failed : {}", error);
        } else if (remoteGATTListener != null) {
            // Passes only the UUID; the written bytes are not echoed back.
            remoteGATTListener.onRemoteCharacteristicWrite(new CBCharacteristicWrapper(characteristic).getUuid());
        }
    }

    @Msg(selector = "peripheral:didUpdateNotificationStateForCharacteristic:error:", signature = "v@:@@@")
    public void didUpdateNotificationStateForCharacteristic(Proxy peripheral, Proxy characteristic, Proxy error) {
        if (error != null) {
            LOGGER.warn("enabling notification failed : {}", error);
        }
    }

    private void discovered(Proxy error) {
        if (error != null) {
            // The NSError proxy's text is kept for the exception message.
            discoveryError = error.toString();
        }
        // Released even on error, so the waiter gets its count instead of timing out.
        discoveries.release();
    }
}
