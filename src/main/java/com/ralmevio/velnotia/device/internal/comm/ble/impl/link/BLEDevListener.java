package com.ralmevio.velnotia.device.internal.comm.ble.impl.link;

import java.util.Set;

/**
 * Receives each advertisement a {@link BLEScanner} sees.
 */
public interface BLEDevListener {

    /**
     * @param newDev {@code false} to have the advertisement ignored (the scanners pass whether it is connectable)
     * @param serviceUuids the advertised service UUIDs, most significant byte first
     * @param manufacturerData the manufacturer specific data, or {@code null}
     */
    void onBLEDevScanned(BLEDev bleDev, boolean newDev, Set<byte[]> serviceUuids, byte[] manufacturerData);
}
