/*
 * Holds the wire value of each discover mode; observation is the only one, sent as 2.
 */
package com.ralmevio.eobject.ble.bgapi.managers.gap;

/**
 * mode parameter of gap_discover.
 */
public enum GAPDiscoverMode {

    GAP_DISCOVER_OBSERVATION(2);

    private int value;

    private GAPDiscoverMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
