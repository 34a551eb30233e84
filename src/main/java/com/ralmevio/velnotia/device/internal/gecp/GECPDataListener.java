package com.ralmevio.velnotia.device.internal.gecp;

/**
 * <p>Title : GECPDataListener.java </p>
 * <p>Description : receives the raw data of a GECP connection </p>
 */
public interface GECPDataListener {

    void onReceivedData(byte[] receivedData);
}
