/*
 * Bridges the IoT Hub connector to the message listener. init registers this object on the
 * connector singleton both as its IoT Hub listener and as its subscriber. The connector then
 * delivers raw strings to onIoTHubMessageReceived, which decodes each one from JSON and forwards
 * it.
 */
package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.messaging.MessageListener;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.Subscriber;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub.IoTHubConnector;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub.IoTHubListener;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

/**
 * IoTHubReceiver implements a receiver designed for IoT Hub.<br/>
 * The purpose of IoTHubReceiver is to receive messages from IoT Hub and pass them to the message listener.
 */
public final class IoTHubReceiver implements MessageReceiver, IoTHubListener, Subscriber {

	/**
	 * The message listener.
	 */
	private MessageListener messageListener;
	
	
	@Override
	public void init() {
		System.out.println("receiver starting...");
		IoTHubConnector.getInstance().setIoTHubListener(this);
		IoTHubConnector.getInstance().setSubscriber(this);
		
		
	}

	@Override
	public void setMessageListener(MessageListener listener) {
		// May be set before or after init; messages that arrive while it is unset are printed and
		// dropped.
		this.messageListener = listener;
	}
	
	@Override
	public void onIoTHubMessageReceived(String inputMsg) {
		System.out.println("message arrived: " + inputMsg);	
		if (messageListener != null) {
			try{
				// A decode or listener failure is caught and printed, so no exception goes back
				// into the connector's callback.
				DeviceMessage deviceMessage = MessageHelper.fromJson(inputMsg);
				messageListener.onReceivedMessage(deviceMessage);
			}catch (Throwable e){
				System.out.println("an exception was thrown when unmarshal message: " + e);
			}
		}
		else{
			System.out.println("the message listener is not set, message will not be treated: " + inputMsg);
		}
		
	}

	@Override
	public void subscribe() {
		
		
	}


}
