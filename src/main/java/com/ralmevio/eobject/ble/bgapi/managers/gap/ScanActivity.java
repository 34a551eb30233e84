package com.ralmevio.eobject.ble.bgapi.managers.gap;

/**
 * active parameter of gap_set_scan_parameters: ACTIVE also asks for scan responses.
 */
public enum ScanActivity {

    PASSIVE(0), ACTIVE(1);

    private int value;

    private ScanActivity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
