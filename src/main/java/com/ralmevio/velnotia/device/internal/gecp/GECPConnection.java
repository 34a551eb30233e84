package com.ralmevio.velnotia.device.internal.gecp;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

/**
 * <p>Title : GECPConnection.java </p>
 * <p>Description : link that carries GECP messages </p>
 */
public interface GECPConnection {

    void setGECPDataListener(GECPDataListener dataListener);

    void writeData(byte[] data) throws DeviceAPIException;
}
