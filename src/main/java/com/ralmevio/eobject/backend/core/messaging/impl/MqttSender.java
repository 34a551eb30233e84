/*
 * Publishes device messages as UTF-8 JSON over MQTT to the topic named by the
 * sender.destinationName configuration key, using the client held by the shared MqttConnector.
 * sendMessage first checks NetworkManager permission, then that the client is connected. When
 * either check fails, or publishing throws, the message is handed to
 * NetworkManager.failToSendMessage. sendMessage is synchronized, so concurrent callers publish one
 * at a time through this sender.
 */
package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.MessageSender;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtt.MqttConnector;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a message sender (specialization for MQTT for protocol).
 */
public final class MqttSender implements MessageSender {

  /** LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(MqttSender.class);

  @Override
  public void init() {
    // The topic is looked up again on every send, so this value is only logged.
    String mqttTopic = ConfigurationManager.getInstance().getString("sender.destinationName");
    LOGGER.info("sender config : mqttTopic={}", mqttTopic);
  }

  @Override
  public synchronized void sendMessage(DeviceMessage deviceMessage) {
    if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
      if (MqttConnector.getInstance().getClient() != null && MqttConnector.getInstance().getClient().isConnected()) {
        try {
          // The payload is the JSON form of the message encoded as UTF-8 bytes.
          MqttMessage mqttMessage = new MqttMessage(MessageHelper.toJson(deviceMessage).getBytes("UTF-8"));
          try {
            // Read per send rather than stored by init.
            String destinationName = ConfigurationManager.getInstance().getString("sender.destinationName");
            // QoS 1 asks for at-least-once delivery, so the broker may receive the same message
            // more than once.
            mqttMessage.setQos(1);
            MqttConnector.getInstance().getClient().getTopic(destinationName).publish(mqttMessage);
            // The message is serialized a second time just for this debug line.
            LOGGER.debug("message sent : {}", MessageHelper.toJson(deviceMessage));
          } catch (Throwable e) {
            // Any failure after the payload is built routes the message to NetworkManager for
            // handling.
            LOGGER.warn("can not publish message {}", mqttMessage.toString());
            NetworkManager.getInstance().failToSendMessage(deviceMessage);
          }
        } catch (UnsupportedEncodingException e) {
          // On this path the message is only logged; failToSendMessage is not called.
          LOGGER.warn("an exception occured when building message {} : {}",
              new Object[]{MessageHelper.toJson(deviceMessage), e});
        }
      } else {
        // Client absent or disconnected: the message is handed off without a publish attempt.
        NetworkManager.getInstance().failToSendMessage(deviceMessage);
      }
    } else {
      // Network access not permitted: the connector is not touched at all.
      NetworkManager.getInstance().failToSendMessage(deviceMessage);
    }
  }

}
