package com.ralmevio.velnotia.api.managers;

import com.ralmevio.eobject.device.api.DeviceMessage;

/**
 * Called by MessageManager for each request received for an end device (see setMessageTask).
 */
public interface AsyncMessage {

    void onReceive(DeviceMessage deviceMessage) throws RuntimeException;
}
