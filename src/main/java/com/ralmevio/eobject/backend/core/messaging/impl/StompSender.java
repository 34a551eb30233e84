/*
 * Sends device messages as JSON over STOMP to /topic/ followed by the sender.destinationName
 * configuration value, wrapping each send in a STOMP transaction on the client held by
 * StompConnector. sendMessage checks NetworkManager permission and the client connection first. On
 * refusal, disconnection, or any error during begin, send or commit, the message goes to
 * NetworkManager.failToSendMessage. A transaction that was started is aborted before that
 * hand-off. Unlike the MQTT senders, sendMessage is not synchronized.
 */
package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.MessageSender;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.stomp.StompConnector;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a message sender (specialization for STOMP for protocol).
 */
public final class StompSender implements MessageSender {

  /** LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(StompSender.class);

  @Override
  public void init() {
    // Only logged; sendMessage reads the key again on each call.
    String destinationName = ConfigurationManager.getInstance().getString("sender.destinationName");
    LOGGER.info("sender started with configuration : destinationType={}, destinationName={}",
        new Object[] {"topic", destinationName});
  }

  @Override
  public void sendMessage(DeviceMessage deviceMessage) {
    if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
      if (StompConnector.getInstance().getClient() != null && StompConnector.getInstance().getClient().isConnected()) {
        // Headers hold the JSON content type and the device id of the message.
        Map headers = new HashMap();
        headers.put("content-type", "application/json");
        headers.put("deviceId", deviceMessage.getDeviceId());
        String message = MessageHelper.toJson(deviceMessage);
        // Example: a value of events sends to /topic/events.
        String destinationName = ConfigurationManager.getInstance().getString("sender.destinationName");
        // Set only after begin returns, so a failure inside begin itself skips the abort.
        boolean transactionStarted = false;
        try {
          // start a transaction
          StompConnector.getInstance().getClient().begin();
          transactionStarted = true;
          // send the message
          StompConnector.getInstance().getClient().send("/topic/" + destinationName, message, headers);
          // commit the transaction
          StompConnector.getInstance().getClient().commit();
          // Reached only after commit returns.
          LOGGER.info("message sent {} with header = {}", new Object[] {message, headers});
        } catch (Throwable e) {
          LOGGER.warn("following exception was thrown", e);
          // Abort is sent only for a transaction that begin actually opened.
          if (transactionStarted) {
            try {
              // Abort errors get their own catch so they cannot skip the failToSendMessage call
              // below.
              StompConnector.getInstance().getClient().abort();
            } catch (Throwable abortError) {
              LOGGER.warn("transaction abort failed", abortError);
            }
          }
          // Runs for every failure in the try block, whether or not the abort succeeded.
          NetworkManager.getInstance().failToSendMessage(deviceMessage);
        }
      } else {
        // Client missing or disconnected: no transaction is started.
        NetworkManager.getInstance().failToSendMessage(deviceMessage);
      }
    } else {
      // Network access not permitted: the client is never consulted.
      NetworkManager.getInstance().failToSendMessage(deviceMessage);
    }
  }

}
