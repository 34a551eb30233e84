/*
 * Converts numeric error codes 1 to 5 to named constants and back, with exactly one code for each
 * constant.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.usb;

/**
 * Error code.
 * 
 * 
 */
public enum BSLErrorCode {

    ERROR_ON_RUN(1), COMMAND_NOT_RECOGNIZED(2), BAD_PARAMETER(3), NOT_ALLOWED(4), BUSY(5);

    private int value;

    private BSLErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static BSLErrorCode forValue(int value) {
        for (BSLErrorCode code : BSLErrorCode.values()) {
            if (code.value == value) {
                return code;
            }
        }
        // An unknown value such as 0 or 6 gives null rather than an exception.
        return null;
    }

}
