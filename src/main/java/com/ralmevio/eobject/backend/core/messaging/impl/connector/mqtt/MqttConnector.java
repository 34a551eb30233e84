package com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtt;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkAccessor;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.Subscriber;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton plain-TCP MQTT connector. It registers itself with NetworkManager as the network
 * accessor, so reconnection goes through tryNetworkAccess.
 */
public final class MqttConnector implements MqttCallback, NetworkAccessor{

	private static final Logger LOGGER = LoggerFactory.getLogger(MqttConnector.class);

	/**
	 * A persistent session: the broker keeps this client id's subscriptions and queued QoS 1/2
	 * messages across reconnects. The id is the gateway id, so it must be unique on the broker.
	 */
	private static final boolean CLEAN_SESSION = false;

	/**
	 * Paho takes both values in seconds: wait up to 60 s to connect, and ping every 20 s when
	 * idle.
	 */
	private static final int CONNECTION_TIMEOUT = 60;

	private static final int KEEP_ALIVE_INTERVAL = 20;

	private static MqttConnector instance;

	/**
	 * Construct a new mqttconnector. The connector registers itself as network accessor and connects to the broker
	 */
	private MqttConnector() {
		NetworkManager.getInstance().setNetworkAccessor(this);	
		// These values are read only for the log line; connect reads them again.
		String mqttURL = ConfigurationManager.getInstance().getString("broker.url");
		int mqttPort = ConfigurationManager.getInstance().getInt("mqtt.port");
		LOGGER.info("config : mqttURL={}, mqttPort={}", mqttURL, mqttPort);
		connect();
	}

	/**
	 * Return the Mqtt Connector instance.If the instance has not been already instantiated, then the instance is constructed.
	 * @return the MqttConnector instance
	 */
	public static synchronized MqttConnector getInstance() {
		if(instance == null){
			instance = new MqttConnector();
		}
		return instance;
	}

	/**
	 * Listener notified of the messages arrived from Mqtt
	 */
	private MqttListener mqttListener;

	/**
	 * Set the Mqtt listener.
	 * @param mqttListener the Mqtt listener
	 */
	public void setMqttListener(MqttListener mqttListener) {
		this.mqttListener = mqttListener;
	}

	/**
	 * The Mqtt client in charge to handle connection with the mqtt broker
	 */
	private MqttClient client;

	/**
	 * Subscriber called once the connection is established
	 */
	private Subscriber subscriber;

	/**
	 * Set the Mqtt subscriber
	 * @param subscriber the subscriber
	 */
	public void setSubscriber(Subscriber subscriber) {
		this.subscriber = subscriber;
		// Subscribe only on a live connection. Otherwise the next successful connect subscribes.
		if(client != null && client.isConnected()){
			subscriber.subscribe();
		}
	}

	/**
	 * return the MqttClient object corresponding to mqtt connection tool
	 * @return the MqttClient
	 */
	public MqttClient getClient() {
		return client;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(java.lang.Throwable)
	 */
	@Override
	public void connectionLost(Throwable cause) {
		LOGGER.warn("connection lost",cause);
		// Paho calls this on its own thread after an unexpected loss. Recovery is left to
		// NetworkManager.
		NetworkManager.getInstance().failToAccessNetwork();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken)
	 */
	public void deliveryComplete(IMqttDeliveryToken token) {}

	/* (non-Javadoc)
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(java.lang.String, org.eclipse.paho.client.mqttv3.MqttMessage)
	 */
	public void messageArrived(String topic, MqttMessage message)throws MqttException, UnsupportedEncodingException {
		// UTF-8 is always supported by the JVM, so the declared UnsupportedEncodingException is
		// not raised here.
		LOGGER.debug("message {} arrived from topic {}", new String(message.getPayload(),"UTF-8"),topic);
        if(mqttListener != null){
        	mqttListener.onMqttMessageReceived(new String(message.getPayload(),"UTF-8"));
        }else{
        	LOGGER.warn("the message listener is not set, message {} will not be treated",new String(message.getPayload(),"UTF-8"));
        }
	}

	/* (non-Javadoc)
	 * @see com.ralmevio.eobject.backend.core.managers.NetworkAccessor#tryNetworkAccess()
	 */
	@Override
	public boolean tryNetworkAccess() {
        if(client != null){
            try {
                // Waits up to 1000 ms for in-flight work before disconnecting. Errors, such as
                // already being disconnected, are ignored so the retry goes on.
                client.disconnect(1000);
            } catch (Throwable e) {}
        }
        long delay = 2000;
        LOGGER.info("wait {}ms", delay);
        try {
            Thread.sleep(delay);
        } catch (Exception e1) {}
        return connect();
	}
	
	/**
     * Create the MqttClient from the configuration if needed, connect it to the broker and subscribe.
     * @return true if the connection is established
     */
	private boolean connect(){
		boolean result = false;
		try{
			if(client == null){
				String mqttURL = ConfigurationManager.getInstance().getString("broker.url");
				int mqttPort = ConfigurationManager.getInstance().getInt("mqtt.port");
				client = new MqttClient("tcp://"+mqttURL+":"+mqttPort,GatewayManager.getInstance().getGateway().getId(),null);
				client.setCallback(this);
			}
			// Options are rebuilt on every attempt, so agent.login and agent.password are read
			// again on each connect.
			MqttConnectOptions connectOptions = new MqttConnectOptions();
			connectOptions.setConnectionTimeout(CONNECTION_TIMEOUT);
			connectOptions.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
			connectOptions.setCleanSession(CLEAN_SESSION);
			connectOptions.setUserName(ConfigurationManager.getInstance().getString("agent.login"));
	        // A missing agent.password throws here, and the catch reports the attempt as a failed
	        // connection.
	        connectOptions.setPassword(ConfigurationManager.getInstance().getString("agent.password").toCharArray());
			client.connect(connectOptions);
			if(subscriber != null){
				subscriber.subscribe();
			}
			// True only after both connect and subscribe succeed. A subscriber that throws counts
			// as a failed connection.
			result = true;
		}catch (Throwable e) {
			LOGGER.warn("following exception was thrown", e);
			NetworkManager.getInstance().failToAccessNetwork();
		}
		return result;
	}		
}
