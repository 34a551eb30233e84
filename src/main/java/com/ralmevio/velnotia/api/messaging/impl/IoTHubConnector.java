/*
 * Keeps the single connection between this gateway and the Azure IoT Hub over MQTT, and carries
 * messages both ways. The constructor registers the connector with NetworkManager and then calls
 * connect, which builds the DeviceClient once, opens it and lets the Subscriber subscribe.
 * Incoming cloud messages reach the execute callback and are passed to the IoTHubListener as text,
 * while send pushes events up. When connect fails it reports to NetworkManager, which can later
 * call tryNetworkAccess to close, wait and reopen.
 */
package com.ralmevio.velnotia.api.messaging.impl;

import android.util.Log;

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
import com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub.IoTHubListener;

/**
 * connection to Azure IoT hub
 */
public final class IoTHubConnector implements MessageCallback, IotHubEventCallback, NetworkAccessor {

	private static final String TAG = "IoTHubConnector";

	/**
	 * Created lazily inside the synchronized getInstance, so concurrent first callers share one
	 * connector and one connection attempt.
	 */
	private static IoTHubConnector instance;

	/**
	 * Built on the first successful pass through connect and kept afterwards; reconnects reopen
	 * this same object rather than building a new one.
	 */
	private DeviceClient client;

	private IoTHubListener iotHubListener;

	private Subscriber subscriber;

	private IoTHubConnector() {

		super();

		// backend accessor is set to manage retry
		NetworkManager.getInstance().setNetworkAccessor(this);

		connect();

	}

	public static synchronized IoTHubConnector getInstance() {

		if (instance == null) {

			instance = new IoTHubConnector();

		}

		return instance;

	}

	public void setIoTHubListener(IoTHubListener iotHubListener) {

		this.iotHubListener = iotHubListener;

	}

	public void setSubscriber(Subscriber subscriber) {

		this.subscriber = subscriber;

		// Subscribes at once only when a client has been built; if it has not, connect will call
		// subscribe after it opens the client.
		if (client != null) {

			subscriber.subscribe();

		}

	}

	public DeviceClient getClient() {

		return client;

	}

	public void send(String message) {

		// create a new eproperty message to the IoTHub
		Message eproperty = new Message(message);

		// Delivery status comes back through execute(IotHubStatusCode, Object) on this object,
		// with a null context.
		client.sendEventAsync(eproperty, IoTHubConnector.this, null);

	}

	@Override
	public void execute(IotHubStatusCode responseStatus, Object context) {

		Log.i(TAG, "IoT Hub responded to message with status: " + responseStatus.name());

	}

	@Override
	public IotHubMessageResult execute(Message message, Object context) {

		Log.i(TAG, "message arrived from IoTHub: " + message);

		if (iotHubListener != null) {

			// The payload bytes are decoded with the SDK default charset before being handed on as
			// a String.
			iotHubListener.onIoTHubMessageReceived(new String(message.getBytes(), Message.DEFAULT_IOTHUB_MESSAGE_CHARSET));

		} else {

			Log.i(TAG, "the message listener is not set, message will not be treated: " + message);

		}

		// COMPLETE is returned even when no listener is set, so an unhandled message is still
		// acknowledged to the hub and not redelivered.
		return IotHubMessageResult.COMPLETE;

	}

	// *****************************************************
	// **CAUTION : BACKEND CONNECTION MANAGEMENT METHODS****
	// *****************************************************

	@Override
	public boolean tryNetworkAccess() {

		if (client != null) {

			try {

				// The client is closed but kept, and close errors are ignored, so the connect call
				// below reopens the same DeviceClient.
				client.close();

			} catch (Throwable e) {

			}

		}

		int waitMs = 2000;

		Log.i(TAG, "wait ms: " + waitMs);

		try {

			Thread.sleep(waitMs);

		} catch (Exception e) {

		}

		return connect();

	}

	private boolean connect() {

		boolean ret = true;

		try {

			if (client == null) {

				// The gateway id becomes the DeviceId, while the host name and access key are read
				// from configuration.
				String deviceId = GatewayManager.getInstance().getGateway().getId();

				String iotHubConnectionString = String.format("HostName=%s;DeviceId=%s;SharedAccessKey=%s",
						ConfigurationManager.getInstance().getString("HostName"), deviceId,
						ConfigurationManager.getInstance().getString("SharedAccessKey"));

				client = new DeviceClient(iotHubConnectionString, IotHubClientProtocol.MQTT);

				client.setMessageCallback(this, null);

			}

			// open runs on every call, including reconnects where the client already exists.
			client.open();

			if (subscriber != null) {

				subscriber.subscribe();

			}

		} catch (Throwable t) {

			Log.i(TAG, "following exception was thrown: " + t);

			// Reporting the failure lets NetworkManager arrange a retry through tryNetworkAccess.
			NetworkManager.getInstance().failToAccessNetwork();

			ret = false;

		}

		return ret;

	}

}
