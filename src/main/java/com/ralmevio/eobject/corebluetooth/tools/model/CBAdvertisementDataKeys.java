/*
 * Maps Java constants to the CoreBluetooth advertisement-dictionary key strings; getValue gives
 * the text to look up in the map returned by NSDictionaryWrapper.getMap.
 */
package com.ralmevio.eobject.corebluetooth.tools.model;

/**
 * Keys of the advertisement data dictionary passed to didDiscoverPeripheral.
 */
public enum CBAdvertisementDataKeys {
    IS_CONNECTABLE_KEY("kCBAdvDataIsConnectable"),
    MANUFACTURER_DATA_KEY("kCBAdvDataManufacturerData"),
    SERVICE_UUIDs_KEY("kCBAdvDataServiceUUIDs");

    private final String value;

    private CBAdvertisementDataKeys(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
