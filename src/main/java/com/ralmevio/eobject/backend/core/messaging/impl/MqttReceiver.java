/*
 * Receives MQTT messages on a topic named after this gateway's id and passes each one, parsed as a
 * device message, to a registered listener. init registers this object with the shared
 * MqttConnector both as the MQTT listener and as the subscriber, so the connector can call back
 * onMqttMessageReceived and subscribe. Each payload is parsed from JSON and forwarded to the
 * listener most recently given to setMessageListener; until one is set, payloads are logged and
 * dropped.
 */
package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.messaging.MessageListener;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.Subscriber;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtt.MqttConnector;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtt.MqttListener;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a message receiver (specialization for MQTT for protocol).
 */
public final class MqttReceiver implements MessageReceiver, MqttListener, Subscriber {

  /** LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(MqttReceiver.class);

  /** Message listener registered into the receiver. */
  private MessageListener messageListener;

  @Override
  public void init() {
    // The gateway id is only logged here; subscribe reads it again when it actually subscribes.
    String mqttTopic = GatewayManager.getInstance().getGateway().getId();
    LOGGER.info("receiver config : mqttTopic={}", mqttTopic);
    // Registering this object on the singleton connector lets the connector deliver payloads to
    // onMqttMessageReceived and trigger subscribe.
    MqttConnector.getInstance().setMqttListener(this);
    MqttConnector.getInstance().setSubscriber(this);
  }

  @Override
  public void setMessageListener(MessageListener messageListener) {
    this.messageListener = messageListener;
  }

  @Override
  public void onMqttMessageReceived(String message) {
    LOGGER.info("message {} arrived", message);
    // With no listener the payload is not even parsed, only reported as untreated.
    if (this.messageListener != null) {
      // Catching Throwable covers both JSON parse errors and any error raised inside the listener,
      // so neither propagates back to the connector.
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
    // Subscription is attempted only when a client exists and is connected; otherwise the call
    // returns silently.
    if (MqttConnector.getInstance().getClient() != null && MqttConnector.getInstance().getClient().isConnected()) {
      try {
        // Failures are logged as warnings and are not retried here.
        MqttConnector.getInstance().getClient().subscribe(mqttTopic);
      } catch (MqttSecurityException e) {
        // MqttSecurityException extends MqttException, so this handler and the next one behave the
        // same.
        LOGGER.warn("following exception was thrown", e);
      } catch (MqttException e) {
        LOGGER.warn("following exception was thrown", e);
      }
    }
  }

}
