package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Actuator type which equipped the pipetman.
 * </p>
 * 
 */
public enum ActuatorType {

    /**
     * <p>
     * Value returned when actuator type is MOONS.
     * </p>
     */
    MOONS("0"),
    /**
     * <p>
     * Value returned when actuator type is HSI.
     * </p>
     */
    HSI("1"),
    /**
     * <p>
     * Value returned when actuator type is unknown.
     * </p>
     */
    UNKNOWN("");
    /**
     * <p>
     * String value of the actuator type provide by the Pipetman itself.
     * </p>
     */
    private String value;

    /**
     * <p>
     * Creates a new instance of {@link ActuatorType} with a given <tt>value</tt>.
     * </p>
     *
     * @param value The string value
     */
    private ActuatorType(String value) {
        this.value = value;
    }

    /**
     * <p>
     * Returns the value of the {@link ActuatorType}.
     * </p>
     * 
     * @return the value of the actuator type provided by the Pipetman
     */
    public String getValue() {
        return this.value;
    }

    /**
     * <p>
     * Returns the {@link ActuatorType} for a given value, {@link ActuatorType#UNKNOWN} otherwise.
     * </p>
     *
     * @param value The string value of the actuator type
     * @return a instance of {@link ActuatorType} depending on the given <tt>value</tt>.
     */
    public static ActuatorType forValue(String value) {
        // The match is exact and case-sensitive on the code sent by the Pipetman.
        for (ActuatorType t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        // Any unmatched code, null included, falls back to UNKNOWN. Callers therefore never get
        // null here, unlike the other status enums.
        return UNKNOWN;
    }
}
