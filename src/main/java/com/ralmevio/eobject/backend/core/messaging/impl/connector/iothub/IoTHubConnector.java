package com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub;

import com.microsoft.azure.sdk.iot.device.DeviceClient;
import com.microsoft.azure.sdk.iot.device.IotHubClientProtocol;
import com.microsoft.azure.sdk.iot.device.IotHubEventCallback;
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;
import com.microsoft.azure.sdk.iot.device.IotHubStatusCode;
import com.microsoft.azure.sdk.iot.device.Message;
import com.microsoft.azure.sdk.iot.device.MessageCallback;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkAccessor;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.Subscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton link to the IoT Hub over MQTT. It registers itself with NetworkManager as the network
 * accessor, so reconnection goes through tryNetworkAccess.
 */
public final class IoTHubConnector implements MessageCallback,IotHubEventCallback, NetworkAccessor{

	private static final Logger LOGGER = LoggerFactory.getLogger(IoTHubConnector.class);

	private static IoTHubConnector instance;

	/**
	 * Construct a new IoTHubConnector instance. The connector registers itself as network accessor and connects to the IoT Hub.
	 */
	private IoTHubConnector() {
		NetworkManager.getInstance().setNetworkAccessor(this);
		connect();
	}

	/**
	 * Return the IoT Hub Connector instance.If the instance has not been already instantiated, then the instance is constructed.
	 * @return the IoTHubConnector instance
	 */
	public static synchronized IoTHubConnector getInstance() {
		// The first call connects inside this synchronized method, so it can block. It still
		// returns an instance when connecting fails, and client stays null if that failure came
		// before the DeviceClient was built.
		if(instance == null){
			instance = new IoTHubConnector();
		}
		return instance;
	}

	/**
	 * Listener notified of the messages arrived from the IoT Hub
	 */
	private IoTHubListener iotHubListener;

	/**
	 * Set the IoT Hub listener.
	 * @param iotHubListener the IoT Hub listener
	 */
	public void setIoTHubListener(IoTHubListener iotHubListener) {
		this.iotHubListener = iotHubListener;
	}

	/**
	 * Subscriber called once the connection is opened
	 */
	private Subscriber subscriber;

	/**
	 * Set the subscriber
	 * @param subscriber the subscriber
	 */
	public void setSubscriber(Subscriber subscriber) {
		this.subscriber = subscriber;
		// This checks only that a client was created, not that open succeeded. Without a client,
		// subscribe is left for connect to run.
		if(client != null){
			subscriber.subscribe();
		}
	}

	/**
	 * Object in charge to handle connection with Azure.The client offer methods to post message, methods, etc..
	 */
	private DeviceClient client;

	/**
	 * return the DeviceClient object corresponding to Azure connection tool
	 * @return the DeviceClient
	 */
	public DeviceClient getClient() {
		return client;
	}

	/**
	 * Send the message as an event to the IoT Hub.
	 * @param message the message to send
	 */
	public void send(String message) {
		Message msg = new Message(message);
		// With a null context, the status callback has nothing to notify and only logs the status.
		client.sendEventAsync(msg, this, null);
	}


	
	/* (non-Javadoc)
	 * method called when the message is sent to be able to know the status of arriving of message on Azure
	 */
	@Override
	public void execute(IotHubStatusCode status, Object context) {
			LOGGER.info("IoT Hub responded to message with status {}", status.name());			
	}

	
	/* (non-Javadoc)
	 * method called when a message arrives from the IoT Hub to notify the listener
	 */
	@Override
	public IotHubMessageResult execute(Message message, Object context) {
		LOGGER.debug("message {} arrived from IoTHub",message);
        if(iotHubListener != null){
        	iotHubListener.onIoTHubMessageReceived(new String(message.getBytes(), Message.DEFAULT_IOTHUB_MESSAGE_CHARSET));
        }else{
        	LOGGER.warn("the message listener is not set, message {} will not be treated",message);
        }
		// COMPLETE is returned even when no listener is set, so such a message is dropped rather
		// than redelivered.
		return IotHubMessageResult.COMPLETE;
	}

	/* (non-Javadoc)
	 * @see com.ralmevio.eobject.backend.core.managers.NetworkAccessor#tryNetworkAccess()
	 */
	@Override
	public boolean tryNetworkAccess() {
        // The existing client is closed and then reopened by connect, because a non-null client is
        // reused and not rebuilt. Close errors are ignored so the retry still happens.
        if(client != null){
            try {
                client.close();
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
     * Create the DeviceClient from the configuration if needed, open it and subscribe.
     * @return true if the connection is opened
     */
	private boolean connect(){
		// The result stays true unless the catch runs.
		boolean result = true;
		try{
			// The client is built only once, so HostName or SharedAccessKey changes made after the
			// first success are not picked up.
			if(client == null){
				String deviceID =  GatewayManager.getInstance().getGateway().getId();
				String ConnString =  String.format("HostName=%s;DeviceId=%s;SharedAccessKey=%s",
						ConfigurationManager.getInstance().getString("HostName"),deviceID,ConfigurationManager.getInstance().getString("SharedAccessKey"));
				// The pattern ".*" drops everything after the key, so
				// "HostName=h;DeviceId=d;SharedAccessKey=abc" is logged as
				// "HostName=h;DeviceId=d;SharedAccessKey=****".
				LOGGER.info("connection string is {}",ConnString.replaceFirst("SharedAccessKey=.*", "SharedAccessKey=****"));
				client = new DeviceClient(ConnString, IotHubClientProtocol.MQTT);
				client.setMessageCallback(this, null);
			}
			client.open();
			if(subscriber != null){
				subscriber.subscribe();
			}
		}catch (Throwable e) {
			LOGGER.warn("following exception was thrown", e);
			// Any failure, including a config or gateway lookup, is reported to NetworkManager and
			// makes the method return false.
			NetworkManager.getInstance().failToAccessNetwork();
			result = false;
		}
		return result;
	}
}
