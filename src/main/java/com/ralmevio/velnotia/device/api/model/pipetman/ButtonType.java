package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Button of the pipetman. The codes the Pipetman answers to the "K" command are this project's choice.
 * </p>
 */
public enum ButtonType {

    MAIN("1"), MENU("2");

    private String value;

    private ButtonType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * @return the {@link ButtonType} for a given value, {@code null} otherwise
     */
    public static ButtonType forValue(String value) {
        for (ButtonType t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        return null;
    }
}
