package com.ralmevio.eobject.ble.enums;

/**
 * AD types of advertising and scan response data. Values are kept as sent on air (little-endian).
 */
public enum AdvertisingDataType {

    INCOMPLETE_LIST_16BIT_SERVICE_IDS(0x02), COMPLETE_LIST_16BIT_SERVICE_IDS(0x03),
    INCOMPLETE_LIST_32BIT_SERVICE_IDS(0x04), COMPLETE_LIST_32BIT_SERVICE_IDS(0x05),
    INCOMPLETE_LIST_128BIT_SERVICE_IDS(0x06), COMPLETE_LIST_128BIT_SERVICE_IDS(0x07),
    SHORTENED_LOCAL_NAME(0x08), COMPLETE_LOCAL_NAME(0x09), MANUFACTURER_SPECIFIC_DATA(0xFF);

    private int value;

    private AdvertisingDataType(int value) {
        this.value = value;
    }

    public static AdvertisingDataType forValue(int value) {
        for (AdvertisingDataType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

}
