package com.ralmevio.velnotia.device.api.model.pipetman;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Model type of the pipetman.
 * </p>
 * 
 */
public enum PipetteModelType {

    /**
     * <p>
     * Value returned when the model string starts with the marker "BOOT_VELNOTIA".
     * </p>
     */
    BOOT_VELNOTIA("BOOT_VELNOTIA"),
    /**
     * <p>
     * Value returned by the Pipetman in case of a single PIPETMAN model.
     * </p>
     */
    SINGLE(""),
    /**
     * <p>
     * Value returned by the Pipetman in case of a 8 channels PIPETMAN model.
     * </p>
     */
    EIGHT_CHANNELS("8X"),
    /**
     * <p>
     * Value returned by the Pipetman in case of a 12 channels PIPETMAN model.
     * </p>
     */
    TWELVE_CHANNELS("12X");
    /**
     * <p>
     * String value of the pipetman model type provide by the Pipetman itself.
     * </p>
     */
    private String prefix;

    /**
     * <p>
     * Creates a new instance of {@link PipetteModelType} with a given <tt>value</tt>.
     * </p>
     *
     * @param prefix The prefix value
     */
    private PipetteModelType(String prefix) {
        this.prefix = prefix;
    }

    /**
     * <p>
     * Returns the prefix value of the {@link PipetteModelType}.
     * </p>
     * 
     * @return the prefix value of the model type provided by the Pipetman
     */
    public String getPrefix() {
        return this.prefix;
    }

    /**
     * <p>
     * Returns the {@link PipetteModelType} for a given value, {@link PipetteModelType#SINGLE} otherwise.
     * </p>
     *
     * @param value A model string starting with the prefix of the model type
     * @return a instance of {@link PipetteModelType} depending on the given <tt>value</tt>.
     */
    public static PipetteModelType fromString(String value) {
        // This copies values() into a set so SINGLE can be dropped without changing the shared
        // constant order. HashSet iteration order is unspecified.
        final Set<PipetteModelType> values = new HashSet<PipetteModelType>(Arrays.asList(PipetteModelType.values()));
        // SINGLE has an empty prefix which matches everything, so it is only the fallback
        values.remove(SINGLE);

        // No remaining prefix is the start of another, so the iteration order does not change the
        // result. A new overlapping prefix would make the match depend on hash order.
        for (final PipetteModelType type : values) {
            // A null value throws NullPointerException. For example, "12X200" gives
            // TWELVE_CHANNELS and "P200" gives SINGLE.
            if (value.startsWith(type.getPrefix())) {
                return type;
            }
        }
        return SINGLE;
    }
}
