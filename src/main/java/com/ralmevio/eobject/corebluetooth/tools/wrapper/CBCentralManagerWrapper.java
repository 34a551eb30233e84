/*
 * Creates the CBCentralManager with its delegate and the dispatch queue passed in, then offers
 * scanning and a blocking connect. Scan results reach the listener set here through the delegate.
 * connectPeripheral registers a future with the delegate before sending the request and then waits
 * on it.
 */
package com.ralmevio.eobject.corebluetooth.tools.wrapper;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

import com.ralmevio.eobject.corebluetooth.tools.delegate.CBCentralManagerDelegate;
import com.ralmevio.eobject.corebluetooth.tools.exception.CoreBluetoothException;
import com.ralmevio.eobject.corebluetooth.tools.model.CBBLEStatus;
import com.ralmevio.eobject.corebluetooth.tools.model.CBScanListener;
import com.sun.jna.Pointer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A CBCentralManager whose CBCentralManagerDelegate is called on the given dispatch queue.
 */
public class CBCentralManagerWrapper {

    /**
     * The limit on a single connectPeripheral wait.
     */
    private static final long CONNECTION_TIMEOUT_S = 10;

    /**
     * Held here for the manager's whole lifetime, because CoreBluetooth does not keep its delegate
     * alive.
     */
    private final CBCentralManagerDelegate delegate = new CBCentralManagerDelegate();

    private final Proxy centralManager;

    public CBCentralManagerWrapper(Pointer queue) {
        this.centralManager = Client.getInstance().sendProxy("CBCentralManager", "alloc")
                .sendProxy("initWithDelegate:queue:", delegate, queue);
    }

    public CBBLEStatus getCBBLEStatus() {
        // Asks the manager each time, so the value follows state changes without needing a
        // callback.
        return CBBLEStatus.fromState(centralManager.sendInt("state"));
    }

    public void setScanListener(CBScanListener scanListener) {
        delegate.setScanListener(scanListener);
    }

    /**
     * Scans for every peripheral; each one found goes to the scan listener through
     * didDiscoverPeripheral.
     */
    public void startScan() {
        // nil services and nil options mean no service filter and default options.
        centralManager.send("scanForPeripheralsWithServices:options:", null, null);
    }

    public void stopScan() {
        centralManager.send("stopScan");
    }

    /**
     * Blocks until didConnectPeripheral, didFailToConnectPeripheral or the timeout.
     */
    public void connectPeripheral(CBPeripheralWrapper peripheral) throws CoreBluetoothException {
        // Registered before the request, so a fast callback on the dispatch queue still finds the
        // future.
        CompletableFuture<Void> connection = delegate.expectConnection(peripheral.peripheral);
        centralManager.send("connectPeripheral:options:", peripheral.peripheral, null);
        try {
            connection.get(CONNECTION_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the delegate's exception to keep its message, which starts with "connection
            // failed :" followed by the error.
            throw new CoreBluetoothException(e.getCause().getMessage());
        } catch (InterruptedException | TimeoutException e) {
            // On timeout or interrupt the pending request is cancelled, so CoreBluetooth stops
            // trying to connect.
            cancelPeripheralConnection(peripheral);
            throw new CoreBluetoothException("no connection to peripheral within " + CONNECTION_TIMEOUT_S + " s");
        }
    }

    public void cancelPeripheralConnection(CBPeripheralWrapper peripheral) {
        centralManager.send("cancelPeripheralConnection:", peripheral.peripheral);
    }
}
