package com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub;

/**
 * Notified of each message that arrives through the connector.
 */
public interface IoTHubListener {

  void onIoTHubMessageReceived(String message);

}
