package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Status of the lock configuration for LEDs and buttons.
 * </p>
 * 
 */
public enum LockConfigStatus {

    /**
     * <p>
     * Value returned when lock configuration is unlocked.
     * </p>
     */
    UNLOCKED("0"),
    /**
     * <p>
     * Value returned when lock configuration is locked.
     * </p>
     */
    LOCKED("1");
    /**
     * <p>
     * String value of the lock configuration status provide by the Pipetman itself.
     * </p>
     */
    private String value;

    /**
     * <p>
     * Creates a new instance of {@link LockConfigStatus} with a given <tt>value</tt>.
     * </p>
     *
     * @param value The string value
     */
    private LockConfigStatus(String value) {
        this.value = value;
    }

    /**
     * <p>
     * Returns the value of the {@link LockConfigStatus}.
     * </p>
     * 
     * @return the value of the lock configuration status provided by the Pipetman
     */
    public String getValue() {
        return this.value;
    }

    /**
     * <p>
     * Returns the {@link LockConfigStatus} for a given value, {@code null} otherwise.
     * </p>
     *
     * @param value The string value of the lock configuration status
     * @return a instance of {@link LockConfigStatus} depending on the given <tt>value</tt>.
     */
    public static LockConfigStatus forValue(String value) {
        // The match is exact and case-sensitive, so "0" gives UNLOCKED and "1" gives LOCKED.
        for (LockConfigStatus t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        // Any other code, null included, gives null, so callers must check the result.
        return null;
    }
}
