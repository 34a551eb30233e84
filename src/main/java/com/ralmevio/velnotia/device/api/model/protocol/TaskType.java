package com.ralmevio.velnotia.device.api.model.protocol;

/**
 * <p>
 * Kind of a {@link ProtocolTask}.
 * </p>
 */
public enum TaskType {

    ASPIRE_NORMAL, ASPIRE, BEEPER, DISPENSE_ALL, DISPENSE, MIX, PURGE, REPETITIVE, REVERSE, WAIT_FOR_USER_ACTION, WAIT, LOOP
}
