package com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtts;

/**
 * Notified of each message that arrives through the connector.
 */
public interface MqttsListener {

  void onMqttsMessageReceived(String message);

}
