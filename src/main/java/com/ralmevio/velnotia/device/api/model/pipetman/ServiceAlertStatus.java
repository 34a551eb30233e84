package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Status of the maintenance alarm indicator.
 * </p>
 * 
 */
public enum ServiceAlertStatus {

    /**
     * <p>
     * Value returned when maintenance alarm indicator is deactivated.
     * </p>
     */
    DEACTIVATED("0"),
    /**
     * <p>
     * Value returned when maintenance alarm indicator is activated.
     * </p>
     */
    ACTIVATED("1");
    /**
     * <p>
     * String value of the maintenance alarm status provide by the Pipetman itself.
     * </p>
     */
    private String value;

    /**
     * <p>
     * Creates a new instance of {@link ServiceAlertStatus} with a given <tt>value</tt>.
     * </p>
     *
     * @param value The string value
     */
    private ServiceAlertStatus(String value) {
        this.value = value;
    }

    /**
     * <p>
     * Returns the value of the {@link ServiceAlertStatus}.
     * </p>
     * 
     * @return the value of the maintenance alarm status provided by the Pipetman
     */
    public String getValue() {
        return this.value;
    }

    /**
     * <p>
     * Returns the {@link ServiceAlertStatus} for a given value, {@code null} otherwise.
     * </p>
     *
     * @param value The string value of the maintenance alarm status
     * @return a instance of {@link ServiceAlertStatus} depending on the given <tt>value</tt>.
     */
    public static ServiceAlertStatus forValue(String value) {
        // The match is exact and case-sensitive, so "0" gives DEACTIVATED and "1" gives ACTIVATED.
        for (ServiceAlertStatus t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        // Any other code, null included, gives null, so callers must check the result.
        return null;
    }
}
