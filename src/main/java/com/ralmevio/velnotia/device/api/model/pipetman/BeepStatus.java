package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Status of the beep indicator.
 * </p>
 * 
 */
public enum BeepStatus {

    /**
     * <p>
     * Value returned when beep indicator is deactivated.
     * </p>
     */
    DEACTIVATED("0"),
    /**
     * <p>
     * Value returned when beep indicator is activated.
     * </p>
     */
    ACTIVATED("1");
    /**
     * <p>
     * String value of the beep status provide by the Pipetman itself.
     * </p>
     */
    private String value;

    /**
     * <p>
     * Creates a new instance of {@link BeepStatus} with a given <tt>value</tt>.
     * </p>
     *
     * @param value The string value
     */
    private BeepStatus(String value) {
        this.value = value;
    }

    /**
     * <p>
     * Returns the value of the {@link BeepStatus}.
     * </p>
     * 
     * @return the value of the beep status provided by the Pipetman
     */
    public String getValue() {
        return this.value;
    }

    /**
     * <p>
     * Returns the {@link BeepStatus} for a given value, {@code null} otherwise.
     * </p>
     *
     * @param value The string value of the beep status
     * @return a instance of {@link BeepStatus} depending on the given <tt>value</tt>.
     */
    public static BeepStatus forValue(String value) {
        // The match is exact and case-sensitive, so "1" gives ACTIVATED, while " 1" or null match
        // nothing.
        for (BeepStatus t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        // An unknown code gives null rather than an exception, so callers must check the result.
        return null;
    }
}
