package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Possible different pipetman component.
 * </p>
 * 
 */
public enum ComponentType {

    /**
     * <p>
     * Value returned when USB provides information.
     * </p>
     */
    USB(1, 0x15C8, 4),
    /**
     * <p>
     * Value returned when BLE provides information.
     * </p>
     */
    BLE(2, -1, 4);
    /**
     * <p>
     * Value of the component type provide by the Pipetman itself.
     * </p>
     */
    private int value;
    /**
     * <p>
     * Address of the checksum of the component.
     * </p>
     */
    private int checksumAddress;
    /**
     * <p>
     * Offset of the checksum of the component.
     * </p>
     */
    private int offset;

    /**
     * <p>
     * Creates a new instance of {@link ComponentType} with a given <tt>value</tt>.
     * </p>
     *
     * @param value The type value
     * @param checksumAddress The address of the checksum value
     * @param offset The offset between address of the checksum and its real value
     */
    private ComponentType(int value, int checksumAddress, int offset) {
        this.value = value;
        this.checksumAddress = checksumAddress;
        this.offset = offset;
    }

    /**
     * <p>
     * Returns the value of the {@link ComponentType}.
     * </p>
     * 
     * @return the component type value provided by the Pipetman
     */
    public int getValue() {
        return this.value;
    }

    /**
     * <p>
     * Returns the address of the checksum for this component.
     * </p>
     * 
     * @return The address of the checksum
     */
    public int getChecksumAddress() {
        // Returns -1 for BLE, so a caller using this as an address must handle that value.
        return this.checksumAddress;
    }

    /**
     * <p>
     * Returns the offset of the checksum for this component.
     * </p>
     * 
     * @return The offset between address of the checksum and its real value
     */
    public int getOffset() {
        // Both constants currently carry 4, so this does not yet tell USB and BLE apart.
        return this.offset;
    }

    /**
     * <p>
     * Returns the {@link ComponentType} for a given value, {@code null} otherwise.
     * </p>
     *
     * @param value A type value of type {@code int}
     * @return a instance of {@link ComponentType} depending on the given <tt>value</tt>.
     */
    public static ComponentType forValue(int value) {
        // The lookup uses only the type code: 1 gives USB, 2 gives BLE, and anything else, 0
        // included, gives null.
        for (ComponentType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }
}
