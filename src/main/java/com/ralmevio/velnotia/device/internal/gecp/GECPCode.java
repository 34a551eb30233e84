package com.ralmevio.velnotia.device.internal.gecp;

/**
 * <p> Title : GECPCode.java </p> 
 * <p> Description : GECP protocol code </p> 
 */
public enum GECPCode {
    
    // --------------------------------------------------------------------- //
    // --- Enumeration -------------------------------------------------- //
    // --------------------------------------------------------------------- //
    
    /**
     * A default value
     */
    DEFAULT(0),

    /**
     * ACK code
     */
    ACK(2),

    /**
     * Commands executed with success
     */
    COMMAND_COMPLETED_SUCCESSFULLY(3),

    /**
     * Device is busy due to the execution of another command
     */
    DEVICE_BUSY_DUE_TO_OTHER_COMMAND_EXECUTION(4),

    /**
     * Intermediate or periodic data message
     */
    INTERMEDIATE_OR_PERIODIC_DATA_MESSAGE(5),

    /**
     * Error on the request or on the sequence ID
     */
    ERROR_ON_REQUEST_OR_SEQUENCE_ID(6),

    /**
     * Invalid destination or device ID
     */
    INVALID_DESTINATION_OR_DEVICE_ID(7),

    /**
     * Command name received is invalid
     */
    INVALID_COMMAND_NAME(8),

    /**
     * Command is not allowed in this state
     */
    COMMAND_NOT_ALLOWED_IN_THIS_STATE(9),

    /**
     * Time out error while receiving data
     */
    RECEIVE_TIMEOUT_ERROR(10),

    /**
     * At least one parameter is invalid
     */
    INVALID_COMMAND_PARAMETER(11),

    /**
     * Invalid or missing message start or end tags
     */
    INVALID_OR_MISSING_MESSAGE_START_OR_END_TAGS(12),

    /**
     * Command is not executed due to an error
     */
    COMMAND_UNEXECUTED_DUE_TO_ERROR(13),

    /**
     * Invalid or missing command start or end tags
     */
    INVALID_OR_MISSING_COMMAND_START_OR_END_TAGS(14),

    /**
     * General warning error
     */
    GENERAL_WARNING(15),

    /**
     * Invalid or missing message parameters
     */
    INVALID_OR_MISSING_MESSAGE_PARAMETERS(16),

    /**
     * Command is aborted and flushed from the command queue
     */
    COMMAND_ABORTED_AND_FLUSHED_FROM_THE_COMMAND_QUEUE(17),

    /**
     * Warning
     */
    WARNING(18);
    
    // --------------------------------------------------------------------- //
    // --- Attributes --------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * value
     */
    private int value;

    
    // --------------------------------------------------------------------- //
    // --- Constructor -------------------------------------------------- //
    // --------------------------------------------------------------------- //
    
    
    /**
     * <p> GECPCode Constructor </p>
     *
     * @param value
     */
    private GECPCode(int value) {
        // The value is the numeric code carried in a message. forValue maps it back.
        this.value = value;

    }
    
    // --------------------------------------------------------------------- //
    // --- Methods -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * <p> Description : returns the value </p>
     *
     * @return the value
     */
    public int getValue() {
        return value;

    }

    /**
     * <p> Description : fetch the code according to the value </p>
     *
     * @param value
     * @return
     */
    public static GECPCode forValue(int value) {
        // Linear search over all constants. The first constant whose value matches is returned.
        for (GECPCode gMessageCode : GECPCode.values()) {
            if (gMessageCode.value == value) {
                return gMessageCode;

            }
        }

        // Unknown values give null, not an exception. For example, forValue(1) and forValue(19)
        // both return null because no constant carries them. Callers must handle null.
        return null;
    }

}
