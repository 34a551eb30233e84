package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Status for the pipetman motor.
 * </p>
 * 
 */
public enum ActuatorStatus {

    /**
     * <p>
     * Value returned when motor is stopped.
     * </p>
     */
    STOPPED("S"),
    /**
     * <p>
     * Value returned when motor is running.
     * </p>
     */
    RUNNING("R");
    /**
     * <p>
     * String value of the actuator status provide by the Pipetman itself.
     * </p>
     */
    private String value;

    /**
     * <p>
     * Creates a new instance of {@link ActuatorStatus} with a given <tt>value</tt>.
     * </p>
     *
     * @param value The string value
     */
    private ActuatorStatus(String value) {
        this.value = value;
    }

    /**
     * <p>
     * Returns the value of the {@link ActuatorStatus}.
     * </p>
     * 
     * @return the value of the actuator status provided by the Pipetman
     */
    public String getValue() {
        return this.value;
    }

    /**
     * <p>
     * Returns the {@link ActuatorStatus} for a given value, {@code null} otherwise.
     * </p>
     *
     * @param value The string value of the actuator status
     * @return a instance of {@link ActuatorStatus} depending on the given <tt>value</tt>.
     */
    public static ActuatorStatus forValue(String value) {
        // The match is exact and case-sensitive. A null value matches nothing, because
        // equals(null) is false.
        for (ActuatorStatus t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        // An unknown code gives null rather than an exception, so callers must check the result
        // before using it.
        return null;
    }
}
