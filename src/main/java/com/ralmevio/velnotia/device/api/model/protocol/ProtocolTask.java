package com.ralmevio.velnotia.device.api.model.protocol;

/**
 * <p>
 * One step of a {@link Protocol}.
 * </p>
 */
public interface ProtocolTask {

    TaskType getTaskType();
}
