/*
 * Receives MQTT messages through the shared MqttsConnector on a topic equal to this gateway's id
 * and forwards each one, parsed as a device message, to a registered listener. init registers this
 * object on the connector as both its message listener and its subscriber, so the connector can
 * later call onMqttsMessageReceived and subscribe. Payloads are parsed from JSON only when a
 * listener has been set through setMessageListener; otherwise they are logged and dropped.
 */
package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.messaging.MessageListener;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.Subscriber;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtts.MqttsConnector;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtts.MqttsListener;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a message receiver (specialization for MQTTs for protocol).
 */
public final class MqttsReceiver implements MessageReceiver, MqttsListener, Subscriber {

  /** LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(MqttsReceiver.class);

  /** Message listener registered into the receiver. */
  private MessageListener messageListener;

  @Override
  public void init() {
    // Only logged; subscribe looks the gateway id up again before subscribing.
    String mqttTopic = GatewayManager.getInstance().getGateway().getId();
    LOGGER.info("receiver config : mqttTopic={}", mqttTopic);
    // These two registrations are what route incoming payloads and subscription requests from the
    // connector back to this object.
    MqttsConnector.getInstance().setMqttsListener(this);
    MqttsConnector.getInstance().setSubscriber(this);
  }

  @Override
  public void setMessageListener(MessageListener messageListener) {
    this.messageListener = messageListener;
  }

  @Override
  public void onMqttsMessageReceived(String message) {
    LOGGER.info("message {} arrived", message);
    // No listener means no parsing: the payload is reported as untreated and discarded.
    if (this.messageListener != null) {
      // Throwable is caught so that a malformed payload or an error thrown by the listener does
      // not escape to the connector.
      try {
        DeviceMessage deviceMessage = MessageHelper.fromJson(message);
        this.messageListener.onReceivedMessage(deviceMessage);
      } catch (Throwable e) {
        LOGGER.warn("an exception was thrown when unmarshal message {} : {}", new Object[] {message, e});
      }
    } else {
      LOGGER.warn("the message listener is not set, message {} will not be treated", message);
    }
  }

  @Override
  public void subscribe() {
    String mqttTopic = GatewayManager.getInstance().getGateway().getId();
    // Does nothing, and logs nothing, when the client is absent or not connected.
    if (MqttsConnector.getInstance().getClient() != null && MqttsConnector.getInstance().getClient().isConnected()) {
      try {
        // A failed subscription is logged and not retried by this method.
        MqttsConnector.getInstance().getClient().subscribe(mqttTopic);
      } catch (MqttSecurityException e) {
        // MqttSecurityException is a subclass of MqttException, so both handlers log identically.
        LOGGER.warn("following exception was thrown", e);
      } catch (MqttException e) {
        LOGGER.warn("following exception was thrown", e);
      }
    }
  }

}
