/*
 * Mutable holder of scan settings; interval and window start at 0 and activity at PASSIVE until
 * set.
 */
package com.ralmevio.eobject.ble.bgapi.managers.gap;

/**
 * Parameters of gap_set_scan_parameters; interval and window are in units of 0.625 ms.
 */
public class ScanParams {

    /**
     * For example 160 gives a 100 ms interval (160 × 0.625 ms).
     */
    private int scanInterval;
    private int scanWindow;
    /**
     * Passive unless set, so no scan responses are asked for.
     */
    private ScanActivity scanActivity = ScanActivity.PASSIVE;

    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    public int getScanWindow() {
        return scanWindow;
    }

    public void setScanWindow(int scanWindow) {
        this.scanWindow = scanWindow;
    }

    public ScanActivity getScanActivity() {
        return scanActivity;
    }

    public void setScanActivity(ScanActivity scanActivity) {
        this.scanActivity = scanActivity;
    }

}
