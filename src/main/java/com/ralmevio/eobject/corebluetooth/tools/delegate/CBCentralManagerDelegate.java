/*
 * Receives CoreBluetooth's central-manager callbacks as an Objective-C object and turns them into
 * Java events. Discovered peripherals go to the current scan listener, and connection outcomes
 * complete the future that expectConnection registered for that peripheral pointer. Callers must
 * call expectConnection before asking the manager to connect, so that a callback arriving quickly
 * finds its future. State changes and disconnections are only logged.
 */
package com.ralmevio.eobject.corebluetooth.tools.delegate;

import ca.weblite.objc.NSObject;
import ca.weblite.objc.Proxy;
import ca.weblite.objc.annotations.Msg;

import com.ralmevio.eobject.corebluetooth.tools.exception.CoreBluetoothException;
import com.ralmevio.eobject.corebluetooth.tools.model.CBBLEStatus;
import com.ralmevio.eobject.corebluetooth.tools.model.CBScanListener;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBPeripheralWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.NSDictionaryWrapper;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Objective-C object implementing CBCentralManagerDelegate: CoreBluetooth calls the selectors
 * below on the dispatch queue of the central manager.
 */
public class CBCentralManagerDelegate extends NSObject {

    private static final Logger LOGGER = LoggerFactory.getLogger(CBCentralManagerDelegate.class);

    /**
     * Volatile because it is set from a Java thread and read on the dispatch queue; while it is
     * null, discovered peripherals are dropped.
     */
    private volatile CBScanListener scanListener;

    /**
     * pending connections, keyed by the CBPeripheral pointer
     */
    private final Map<Pointer, CompletableFuture<Void>> connections = new ConcurrentHashMap<Pointer, CompletableFuture<Void>>();

    public CBCentralManagerDelegate() {
        super();
        // Builds the native NSObject-based peer through which the bridge routes the @Msg selectors
        // below to this Java object.
        init("NSObject");
    }

    public void setScanListener(CBScanListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * Returns the future completed by didConnectPeripheral or didFailToConnectPeripheral.
     */
    public CompletableFuture<Void> expectConnection(Proxy peripheral) {
        CompletableFuture<Void> connection = new CompletableFuture<Void>();
        // The map is keyed by the native pointer, so a later call for the same peripheral replaces
        // the earlier future in the map.
        connections.put(peripheral.getPeer(), connection);
        return connection;
    }

    @Msg(selector = "centralManagerDidUpdateState:", signature = "v@:@")
    public void centralManagerDidUpdateState(Proxy central) {
        // state is an NSInteger mapped onto CBBLEStatus by position.
        LOGGER.info("CoreBluetooth state is {}", CBBLEStatus.fromState(central.sendInt("state")));
    }

    @Msg(selector = "centralManager:didDiscoverPeripheral:advertisementData:RSSI:", signature = "v@:@@@@")
    public void didDiscoverPeripheral(Proxy central, Proxy peripheral, Proxy advertisementData, Proxy rssi) {
        // Copied to a local so that a concurrent setScanListener(null) between the check and the
        // call cannot cause a NullPointerException.
        CBScanListener scanListener = this.scanListener;
        if (scanListener != null) {
            // RSSI arrives as an NSNumber, hence the intValue message.
            scanListener.onScan(new CBPeripheralWrapper(peripheral), rssi.sendInt("intValue"),
                    new NSDictionaryWrapper(advertisementData));
        }
    }

    @Msg(selector = "centralManager:didConnectPeripheral:", signature = "v@:@@")
    public void didConnectPeripheral(Proxy central, Proxy peripheral) {
        // remove rather than get, so each future is completed once and its entry does not linger;
        // a connection nobody expected is ignored.
        CompletableFuture<Void> connection = connections.remove(peripheral.getPeer());
        if (connection != null) {
            connection.complete(null);
        }
    }

    @Msg(selector = "centralManager:didFailToConnectPeripheral:error:", signature = "v@:@@@")
    public void didFailToConnectPeripheral(Proxy central, Proxy peripheral, Proxy error) {
        CompletableFuture<Void> connection = connections.remove(peripheral.getPeer());
        if (connection != null) {
            // The waiting connectPeripheral unwraps this exception and rethrows its message as its
            // own CoreBluetoothException.
            connection.completeExceptionally(new CoreBluetoothException("connection failed : " + error));
        }
    }

    @Msg(selector = "centralManager:didDisconnectPeripheral:error:", signature = "v@:@@@")
    public void didDisconnectPeripheral(Proxy central, Proxy peripheral, Proxy error) {
        // Only logged: a disconnect neither fails a pending connection nor notifies any listener.
        LOGGER.info("peripheral disconnected{}", error == null ? "" : " : " + error);
    }
}
