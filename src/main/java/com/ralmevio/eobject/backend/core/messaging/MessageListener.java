package com.ralmevio.eobject.backend.core.messaging;

import com.ralmevio.eobject.device.api.DeviceMessage;

/**
 * Receives the messages a receiver gets for the gateway.
 */
public interface MessageListener {

  void onReceivedMessage(DeviceMessage message);

}
