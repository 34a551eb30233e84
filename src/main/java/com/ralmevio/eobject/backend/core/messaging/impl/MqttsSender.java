/*
 * Publishes device messages as UTF-8 JSON to the topic in the sender.destinationName configuration
 * key, through the client of the shared MqttsConnector. sendMessage checks NetworkManager
 * permission and then the client connection. A refusal, a missing or disconnected client, or any
 * publish error passes the message to NetworkManager.failToSendMessage. The method is
 * synchronized, so concurrent sends through this sender run one at a time.
 */
package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.MessageSender;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtts.MqttsConnector;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a message sender (specialization for MQTTs for protocol).
 */
public final class MqttsSender implements MessageSender {

  /** LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(MqttsSender.class);

  @Override
  public void init() {
    // sendMessage reads the topic again, so this value is used only for the log line.
    String mqttTopic = ConfigurationManager.getInstance().getString("sender.destinationName");
    LOGGER.info("sender config : mqttTopic={}", mqttTopic);
  }

  @Override
  public synchronized void sendMessage(DeviceMessage deviceMessage) {
    if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
      if (MqttsConnector.getInstance().getClient() != null && MqttsConnector.getInstance().getClient().isConnected()) {
        try {
          // Payload is the message's JSON text as UTF-8 bytes.
          MqttMessage mqttMessage = new MqttMessage(MessageHelper.toJson(deviceMessage).getBytes("UTF-8"));
          try {
            // Looked up on each send rather than kept from init.
            String destinationName = ConfigurationManager.getInstance().getString("sender.destinationName");
            // QoS 1 means at-least-once delivery, so duplicates are possible on the receiving
            // side.
            mqttMessage.setQos(1);
            MqttsConnector.getInstance().getClient().getTopic(destinationName).publish(mqttMessage);
            // Serializes the message again solely for logging.
            LOGGER.debug("message sent : {}", MessageHelper.toJson(deviceMessage));
          } catch (Throwable e) {
            // Every error while publishing hands the message to NetworkManager.
            LOGGER.warn("can not publish message {}", mqttMessage.toString());
            NetworkManager.getInstance().failToSendMessage(deviceMessage);
          }
        } catch (UnsupportedEncodingException e) {
          // This path only logs; the message is not passed to failToSendMessage.
          LOGGER.warn("an exception occured when building message {} : {}",
            new Object[] {MessageHelper.toJson(deviceMessage), e});
        }
      } else {
        // Client missing or disconnected: handed off without trying to publish.
        NetworkManager.getInstance().failToSendMessage(deviceMessage);
      }
    } else {
      // Network access not allowed: handed off before the connector is consulted.
      NetworkManager.getInstance().failToSendMessage(deviceMessage);
    }
  }

}
