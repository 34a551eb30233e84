package com.ralmevio.eobject.backend.core.messaging.impl.connector;

/**
 * Subscribes to the gateway's destination; connectors call it after each (re)connection.
 */
public interface Subscriber {

  void subscribe();

}
