package com.ralmevio.velnotia.device.internal.gecp;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

import java.util.List;

/**
 * <p>Title : GECPProtocol.java </p>
 * <p>Description : GECP protocol: sends a command and returns the parameters of its response </p>
 */
public interface GECPProtocol {

    List<MessageParameter> sendCmd(MessageParameter cmd, MessageParameter... parameters) throws DeviceAPIException;
}
