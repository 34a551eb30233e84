package com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtts;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkAccessor;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.Subscriber;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton MQTT-over-TLS connector. Client certificate and trust material come from JVM-wide SSL
 * system properties.
 */
public final class MqttsConnector implements MqttCallback, NetworkAccessor{

	private static final Logger LOGGER = LoggerFactory.getLogger(MqttsConnector.class);

	private static final boolean CLEAN_SESSION = false;

	private static final int CONNECTION_TIMEOUT = 60;

	private static final int KEEP_ALIVE_INTERVAL = 20;

	/**
	 * Key store system property
	 */
	private static final String KEY_STORE = "javax.net.ssl.keyStore";

	/**
	 * Key store password system property
	 */
	private static final String KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";

	/**
	 * Trust store system property
	 */
	private static final String TRUST_STORE = "javax.net.ssl.trustStore";

	/**
	 * Trust store password system property
	 */
	private static final String TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

	private static MqttsConnector instance;

	/**
	 * Construct a new mqttsconnector. The connector registers itself as network accessor and connects to the broker
	 */
	private MqttsConnector() {
		NetworkManager.getInstance().setNetworkAccessor(this);	
		String mqttURL = ConfigurationManager.getInstance().getString("broker.url");
		int mqttPort = ConfigurationManager.getInstance().getInt("mqtts.port");
		LOGGER.info("config : mqttURL={}, mqttPort={}", mqttURL, mqttPort);
		connect();
	}

	/**
	 * Return the Mqtts Connector instance.If the instance has not been already instantiated, then the instance is constructed.
	 * @return the MqttsConnector instance
	 */
	public static synchronized MqttsConnector getInstance() {
		if(instance == null){
			instance = new MqttsConnector();
		}
		return instance;
	}

	/**
	 * Listener notified of the messages arrived from Mqtts
	 */
	private MqttsListener mqttsListener;

	/**
	 * Set the Mqtts listener.
	 * @param mqttsListener the Mqtts listener
	 */
	public void setMqttsListener(MqttsListener mqttsListener) {
		this.mqttsListener = mqttsListener;
	}

	/**
	 * The Mqtt client in charge to handle the ssl connection with the mqtt broker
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
		LOGGER.debug("message {} arrived from topic {}",new String(message.getPayload(),"UTF-8"),topic);
        if(mqttsListener != null){
        	mqttsListener.onMqttsMessageReceived(new String(message.getPayload(),"UTF-8"));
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
	 * Create the MqttClient and set the base64-encoded trust and key stores from the configuration if needed,
	 * then connect it to the broker and subscribe.
	 * @return true if the connection is established
	 */
	private boolean connect(){
		boolean result = false;
		try{
			// The store properties are set only when the client is first created. Later retries
			// reuse them as they are.
			if(client == null){
				LOGGER.info("Create MQTT client");
				String mqttURL = ConfigurationManager.getInstance().getString("broker.url");
				int mqttPort = ConfigurationManager.getInstance().getInt("mqtts.port");				
				client = new MqttClient("ssl://"+mqttURL+":"+mqttPort,GatewayManager.getInstance().getGateway().getId(),null);
				client.setCallback(this);

				String trustPath = ConfigurationManager.getInstance().getString("truststore.path");
				String trustStorePassword = ConfigurationManager.getInstance().getString("truststore.password");;

				String keyStore = ConfigurationManager.getInstance().getString("keystore.path");
				String keyStorePassword = ConfigurationManager.getInstance().getString("keystore.password");;

				// Config stores these four values Base64-encoded, e.g. "YWJj" decodes to "abc".
				// The bytes are turned into text with the platform default charset.
				trustPath =  new String(Base64.decodeBase64(trustPath));			
				trustStorePassword =  new String(Base64.decodeBase64(trustStorePassword));			
				keyStore =  new String(Base64.decodeBase64(keyStore));			
				keyStorePassword =  new String(Base64.decodeBase64(keyStorePassword));			

				// Only the paths are logged, never the decoded passwords.
				LOGGER.info("Set trustPath={}", trustPath);
				LOGGER.info("Set keyPath={}", keyStore);

				LOGGER.info("Set System properties");
				// These properties are process-wide. The default SSL context reads them once, when
				// it is first built, so they take effect only if no TLS connection in the JVM has
				// been made before.
				System.setProperty(TRUST_STORE, trustPath);
				System.setProperty(TRUST_STORE_PASSWORD, trustStorePassword);
				System.setProperty(KEY_STORE, keyStore);
				System.setProperty(KEY_STORE_PASSWORD, keyStorePassword);				
			}
			MqttConnectOptions connectOptions = new MqttConnectOptions();
			connectOptions.setConnectionTimeout(CONNECTION_TIMEOUT);
			connectOptions.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
			connectOptions.setCleanSession(CLEAN_SESSION);
			// Unlike MqttConnector, no user name or password is set. The key store above is the
			// only client credential configured.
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
