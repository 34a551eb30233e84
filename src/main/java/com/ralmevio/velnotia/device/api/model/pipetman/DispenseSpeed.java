package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Speed of the dispense stroke, from 1 (slowest) to 6 (fastest).
 * </p>
 */
public enum DispenseSpeed {

    ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6);

    private int value;

    private DispenseSpeed(int value) {
        this.value = value;
    }

    /**
     * @return the speed code sent to the Pipetman
     */
    public int getValue() {
        return this.value;
    }
}
