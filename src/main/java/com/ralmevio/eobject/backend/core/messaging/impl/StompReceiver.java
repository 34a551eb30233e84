/*
 * Receives STOMP messages from the topic /topic/ followed by this gateway's id and passes them,
 * parsed as device messages, to a registered listener. init registers this object as the
 * subscriber of the shared StompConnector. subscribe then subscribes this object on the connected
 * client, so each frame arrives in message, and adds an error listener that only logs broker
 * errors. message forwards each parsed payload to the listener stored by setMessageListener.
 */
package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.messaging.MessageListener;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.Subscriber;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.stomp.StompConnector;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import java.util.Map;

import net.ser1.stomp.Listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a message receiver (specialization for STOMP for protocol).
 */
public final class StompReceiver implements MessageReceiver, Listener, Subscriber {

  /** LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(StompReceiver.class);


  /** Message listener registered into the receiver. */
  private MessageListener messageListener;

  @Override
  public void init() {
    // Only logged here; subscribe reads the gateway id again to build the destination.
    String destinationName = GatewayManager.getInstance().getGateway().getId();
    LOGGER.info("configuration of receiver : destinationType={}, destinationName={}",
        new Object[] {"topic", destinationName});
    // No separate message listener is registered on the connector; subscribe hands this object
    // straight to the client instead.
    StompConnector.getInstance().setSubscriber(this);
  }

  @Override
  public void setMessageListener(MessageListener messageListener) {
    this.messageListener = messageListener;
  }

  /**
   * The message is parsed before the listener is checked, so a malformed message is caught even
   * when no listener is set. Parse and listener failures are logged at error level.
   */
  @Override
  public void message(Map headers, String message) {
    // Headers are logged but play no further part.
    LOGGER.info("received message : message={}, header={}", new Object[] {message, headers});
    try {
      DeviceMessage deviceMessage = MessageHelper.fromJson(message);
      if (this.messageListener != null) {
        this.messageListener.onReceivedMessage(deviceMessage);
        // Logged only after the listener returns without throwing.
        LOGGER.info("message consumed : {}", deviceMessage);
      } else {
        // A message parsed while no listener is set is discarded.
        LOGGER.debug("no messageListener to consume message");
      }
    } catch (Throwable e) {
      LOGGER.error("exception was thrown when unmarshal message " + message, e);
    }
  }

  @Override
  public void subscribe() {
    String destinationName = GatewayManager.getInstance().getGateway().getId();
    // Does nothing when the client is absent or not connected.
    if (StompConnector.getInstance().getClient() != null && StompConnector.getInstance().getClient().isConnected()) {
      // Example: a gateway id of gw42 subscribes to /topic/gw42, with this object's message method
      // receiving each frame.
      StompConnector.getInstance().getClient().subscribe("/topic/" + destinationName, this);
      LOGGER.info("listener started");
      // Broker error frames are only logged at debug level; they change nothing in this receiver.
      StompConnector.getInstance().getClient().addErrorListener(new Listener() {
        @Override
        public void message(Map headers, String message) {
          LOGGER.debug("received error from broker : header={}, errorMsg={}", new Object[] {headers, message});
        }
      });
    }
  }

}
