/*
 * Holds the single STOMP client of the process, built from the broker URL, STOMP port and agent
 * credentials read from ConfigurationManager. The instance registers itself with NetworkManager as
 * its network accessor and then connects at once, and tryNetworkAccess repeats that connection
 * attempt. A Subscriber set while the client is connected subscribes immediately; otherwise it
 * subscribes after the next successful connect. A failure while building the client is logged and
 * reported to NetworkManager.
 */
package com.ralmevio.eobject.backend.core.messaging.impl.connector.stomp;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.NetworkAccessor;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.Subscriber;

import net.ser1.stomp.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StompConnector
 * 
 *
 */
public final class StompConnector implements NetworkAccessor {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(StompConnector.class);
  /**
   * instance
   */
  private static StompConnector instance = null;
  /**
   * client
   */
  private Client client;
  /**
   * subscriber
   */
  private Subscriber subscriber;

  /**
   * private constructor to manage singleton
   */
  private StompConnector() {
    // Registration comes before connect, so a failing first connection, which calls
    // failToAccessNetwork, is reported with this connector already set as the accessor.
    NetworkManager.getInstance().setNetworkAccessor(this);

    String brokerUrl = ConfigurationManager.getInstance().getString("broker.url");
    int stompPort =
        ConfigurationManager.getInstance().getInt("stomp.port");
    String login =
        ConfigurationManager.getInstance().getString("agent.login");
    String password =
        ConfigurationManager.getInstance().getString("agent.password");

    // the password itself is never written to the log
    LOGGER.info("configuration of stomp : brokerURL={}, stompPort={}, login={}, password={}",
        new Object[] {brokerUrl, stompPort, login, password != null ? "******" : null});

    connect();
  }

  /**
   * getInstance
   */
  public static StompConnector getInstance() {
    // The first call builds the instance and attempts the connection; later calls return the same
    // object.
    if (instance == null) {
      instance = new StompConnector();
    }
    return instance;
  }

  @Override
  public boolean tryNetworkAccess() {
    // Returns true when a new client was built and false when connect caught a failure.
    return connect();
  }

  public void setSubscriber(Subscriber subscriber) {
    this.subscriber = subscriber;
    // Without a connected client the subscription is deferred: connect subscribes any stored
    // subscriber after it builds a client.
    if (client != null && client.isConnected()) {
      subscriber.subscribe();
    }
  }

  public Client getClient() {
    return client;
  }

  private boolean connect() {
    boolean result = false;
    try {
      // The settings are read anew on every attempt instead of reusing the values the constructor
      // logged.
      String login =
          ConfigurationManager.getInstance().getString(
              "agent.login");
      String password =
          ConfigurationManager.getInstance().getString(
              "agent.password");
      String brokerUrl =
          ConfigurationManager.getInstance().getString(
              "broker.url");
      int stompPort =
          ConfigurationManager.getInstance().getInt(
              "stomp.port");

      // Each successful attempt replaces the client field with a new Client; if the constructor
      // throws, the field keeps its previous value.
      client = new Client(brokerUrl, stompPort, login, password);
      if (subscriber != null) {
        subscriber.subscribe();
      }
      result = true;
    } catch (Throwable e) {
      // Any Throwable is caught here, including one thrown by subscribe after the client was
      // built, and result stays false.
      LOGGER.warn("an exception occured", e);
      NetworkManager.getInstance().failToAccessNetwork();
    }
    return result;
  }

}
