package com.ralmevio.eobject.backend.core.messaging;

/**
 * Receives the messages addressed to the gateway and hands them to its listener.
 */
public interface MessageReceiver {

  void init();

  void setMessageListener(MessageListener messageListener);

}
