package com.ralmevio.velnotia.device.api.comm.ble;

/**
 * Receives the pipettes found by {@link BLEChannel#scan(int, BLEDeviceListener)}.
 */
public interface BLEDeviceListener {

    void onScanningPipetman(BLEPipetman pipetman);

    void onScanningDFU(DFUBLEPipetman pipetman);

    void onScanningMFButton(BLEMFButton mfButton);
}
