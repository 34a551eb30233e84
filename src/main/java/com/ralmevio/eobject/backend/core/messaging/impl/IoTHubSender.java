package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.MessageSender;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub.IoTHubConnector;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

/**
 * IoTHubSender implements a sender that works with IoT Hub.<br/>
 * The purpose of IoTHubSender is to send messages through the IoT Hub connector.
 */
public final class IoTHubSender implements MessageSender {

	

	@Override
	public void init() {
		System.out.println("sender starting...");
		
	}

	@Override
	public synchronized void sendMessage(DeviceMessage deviceMessage) {
		// launch sending only if allowed
		if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
			if(IoTHubConnector.getInstance().getClient() == null){
				NetworkManager.getInstance().failToSendMessage(deviceMessage);			
			}
			else{
				
				String messageToSend = MessageHelper.toJson(deviceMessage);
	
				try {
					IoTHubConnector.getInstance().send(messageToSend);
					System.out.println("message sent: " + MessageHelper.toJson(deviceMessage));
				} catch (Throwable e) {
					System.out.println("can not publish message: " + messageToSend.toString());
					
					NetworkManager.getInstance().failToSendMessage(deviceMessage);
				}
			}
		} else {
			// notify the message sending has failed
			NetworkManager.getInstance().failToSendMessage(deviceMessage);
		}
	}

}
