package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Possible different status for the pipetman component (USB module or BLE module).
 * </p>
 * 
 */
public enum ComponentStatus {

    /**
     * <p>
     * Value returned when component is missing.
     * </p>
     */
    MISSING_MODULE(0),
    /**
     * <p>
     * Value returned when component is running its firmware.
     * </p>
     */
    RUNNING_FIRMWARE(1),
    /**
     * <p>
     * Value returned when component is in DFU mode.
     * </p>
     */
    DFU_MODE(2);
    /**
     * <p>
     * Value of the component status provide by the Pipetman itself.
     * </p>
     */
    private int value;

    /**
     * <p>
     * Creates a new instance of {@link ComponentStatus} with a given <tt>value</tt>.
     * </p>
     *
     * @param value The status value
     */
    private ComponentStatus(int value) {
        this.value = value;
    }

    /**
     * <p>
     * Returns the value of the {@link ComponentStatus}.
     * </p>
     * 
     * @return the value of the component status provided by the Pipetman
     */
    public int getValue() {
        return this.value;
    }

    /**
     * <p>
     * Returns the {@link ComponentStatus} for a given value, {@code null} otherwise.
     * </p>
     *
     * @param value A status value of type {@code int}
     * @return an instance of {@link ComponentStatus} depending on the given <tt>value</tt>
     */
    public static ComponentStatus forValue(int value) {
        // Only 0, 1 and 2 are known. Any other int, negative values included, falls through to
        // null.
        for (ComponentStatus t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        // Returns null rather than throwing, so callers must check before calling getValue or
        // switching on the result.
        return null;
    }
}
