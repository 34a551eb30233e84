/*
 * Converts the response status texts "OK" and "ERR" to constants and back.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.usb;

/**
 * Response status code.
 * 
 * 
 */
public enum BSLRespStatus {

    OK("OK"), ERR("ERR");

    private String value;

    private BSLRespStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static BSLRespStatus forValue(String value) {
        for (BSLRespStatus status : BSLRespStatus.values()) {
            // Matching is exact and case-sensitive, so "ok" or a padded " OK" finds nothing, and a
            // null argument also returns null.
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

}
