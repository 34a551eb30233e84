package com.ralmevio.eobject.corebluetooth.tools.model;

import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBPeripheralWrapper;
import com.ralmevio.eobject.corebluetooth.tools.wrapper.NSDictionaryWrapper;

/**
 * Receives the peripherals found while the central manager scans.
 */
public interface CBScanListener {

    void onScan(CBPeripheralWrapper peripheral, int rssi, NSDictionaryWrapper advertisementData);
}
