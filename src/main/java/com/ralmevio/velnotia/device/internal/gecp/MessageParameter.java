package com.ralmevio.velnotia.device.internal.gecp;

/**
 * <p>Title : MessageParameter.java </p>
 * <p>Description : parameter of a GECP message </p>
 */
public interface MessageParameter {

    ParameterType getType();

    Object getData();
}
