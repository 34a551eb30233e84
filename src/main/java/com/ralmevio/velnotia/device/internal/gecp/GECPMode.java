package com.ralmevio.velnotia.device.internal.gecp;

/**
 * <p>Title : GECPMode.java </p>
 * <p>Description : GECP protocol message mode </p>
 */
public enum GECPMode {
    
    // --------------------------------------------------------------------- //
    // --- Enumeration -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * Default value : 0
     */
    DEFAULT("0"),

    /**
     * Mode for sending sync cmd
     */
    SYN("SYN"),

    /**
     * Mode for sending asynchronous cmd
     */
    ASYN("ASYN"),

    /**
     * Mode for message of immediate type
     */
    IMD("IMD");

    
    // --------------------------------------------------------------------- //
    // --- Attributes --------------------------------------------------- //
    // --------------------------------------------------------------------- //
    
    /**
     * value
     */
    private String value;

    // --------------------------------------------------------------------- //
    // --- Constructor -------------------------------------------------- //
    // --------------------------------------------------------------------- //
    
    /**
     * <p>GECPMode Constructor</p>
     *
     * @param value
     */
    private GECPMode(String value) {
        // DEFAULT carries the string "0", not a number.
        this.value = value;

    }

    // --------------------------------------------------------------------- //
    // --- Methods -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * <p>Description : returns the value</p>
     *
     * @return the value
     */
    public String getValue() {
        return value;

    }

    /**
     * <p>Description : fetch the mode according to the value</p>
     *
     * @param value
     * @return
     */
    public static GECPMode forValue(String value) {
        for (GECPMode gMessageMode : GECPMode.values()) {
            // The match is exact and case-sensitive. "syn" or a null value gives null.
            if (gMessageMode.value.equals(value)) {
                return gMessageMode;

            }
        }

        return null;
    }

}
