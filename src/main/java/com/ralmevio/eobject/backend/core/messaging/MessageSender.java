package com.ralmevio.eobject.backend.core.messaging;

import com.ralmevio.eobject.device.api.DeviceMessage;

/**
 * Sends the gateway's messages over the configured protocol.
 */
public interface MessageSender {

  void init();

  void sendMessage(DeviceMessage deviceMessage);

}
