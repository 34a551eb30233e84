package com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtt;

/**
 * Notified of each message that arrives through the connector.
 */
public interface MqttListener {

  void onMqttMessageReceived(String message);

}
