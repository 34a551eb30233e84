/*
 * Wraps an IoT Hub device connection over MQTT that opens in the constructor, sends text events
 * asynchronously and prints what it receives. The same instance is the handler for incoming hub
 * messages and for send confirmations, so close() should follow use.
 */
package com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub;

import com.microsoft.azure.sdk.iot.device.DeviceClient;
import com.microsoft.azure.sdk.iot.device.IotHubClientProtocol;
import com.microsoft.azure.sdk.iot.device.IotHubEventCallback;
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;
import com.microsoft.azure.sdk.iot.device.IotHubStatusCode;
import com.microsoft.azure.sdk.iot.device.Message;
import com.microsoft.azure.sdk.iot.device.MessageCallback;
import com.microsoft.azure.sdk.iot.device.MessageProperty;

import java.io.IOException;
import java.net.URISyntaxException;

public class Device implements MessageCallback, IotHubEventCallback {

	private String connString = "HostName=sample-hub.example;DeviceId=myFirstJavaDevice;SharedAccessKey=<SHARED_ACCESS_KEY>";
	private IotHubClientProtocol protocol = IotHubClientProtocol.MQTT;
	private String deviceId = "myFirstJavaDevice";
	private DeviceClient client;

	public Device() throws IOException, URISyntaxException {
		client = new DeviceClient(connString, protocol);
		// Incoming hub messages are routed to execute(Message, Object) on this instance, with null
		// as their context.
		client.setMessageCallback(this, null);

		client.open();
		System.out.println("device 1 created");
	}



	public void close() throws IOException {
		client.close();
	}

	public void send(String s) {
		Message message = new Message(s);

		System.out.println(MessageProperty.RESERVED_PROPERTY_NAMES);
		System.out.println(message.getProperty("to"));

		{

			System.out.println("Sending: " + s);
			// Returns at once; the hub's status later reaches execute(IotHubStatusCode, Object)
			// with a null context.
			client.sendEventAsync(message, this, null);

		}
	}

	@Override
	public IotHubMessageResult execute(Message msg, Object context) {
		System.out.println("Received message from hub: " +  new String(msg.getBytes(), Message.DEFAULT_IOTHUB_MESSAGE_CHARSET));

		// COMPLETE acknowledges the message to the hub as handled.
		return IotHubMessageResult.COMPLETE;
	}

	@Override
	public void execute(IotHubStatusCode status, Object unNom) {
		System.out.println("IoT Hub responded to message with status: " + status.name());

		// Wakes one thread waiting on the context object; send passes null, so its confirmations
		// are only printed.
		if(unNom != null){
			// notify() needs the object's monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (unNom){
				unNom.notify();
			}
		}
	}
}
