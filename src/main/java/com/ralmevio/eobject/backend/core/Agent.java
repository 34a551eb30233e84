/*
 * Routes each incoming device message by its device id. Messages for the gateway itself are run on
 * a new thread by DeviceMessageExecutor, and messages for an end device registered on the gateway
 * go to EndDeviceManager. Any other id gets a FATAL 404 error reply sent back through the
 * gateway's sender.
 */
package com.ralmevio.eobject.backend.core;

import com.ralmevio.eobject.backend.core.managers.EndDeviceManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.messaging.MessageListener;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents agent
 */
public class Agent implements MessageListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Agent.class);

	/* (non-Javadoc)
	 * @see com.ralmevio.eobject.backend.core.messaging.MessageListener#onReceivedMessage(com.ralmevio.eobject.device.api.DeviceMessage)
	 */
	@Override
	public void onReceivedMessage(DeviceMessage message) {
		LOGGER.info("agent received message {}", message);
		if (message.getDeviceId().equals(GatewayManager.getInstance().getGateway().getId())) {
			// A new thread is started for each gateway message, so the listener returns without
			// waiting for the service to run, and nothing here limits how many run at once.
			Thread t = new Thread(new DeviceMessageExecutor(message));
			t.start();
		} else if (hasEndDevice(message.getDeviceId())) {
			LOGGER.info("message {} will be transmitted to EndDeviceManager", message);
			EndDeviceManager.getInstance().forward(message);
		} else {
			DeviceMessage error = MessageHelper.createResponseError(message, MessageLevel.FATAL, 404, "end device with id " + message.getDeviceId() + " not found");
			LOGGER.warn("end device not found : {}", message);
			GatewayManager.getInstance().getSenderImpl().sendMessage(error);
		}

	}

	/**
	 * This method check if the given deviceId exists
	 * return true if it exists, false else
	 * @param deviceId
	 * @return boolean
	 */
	private boolean hasEndDevice(String deviceId) {
		// Linear scan of the gateway's device list. An empty list yields false, so the message
		// falls through to the 404 branch.
		for(EndDevice endDevice : GatewayManager.getInstance().getGateway().getDevices()) {
			if (endDevice.getId().equals(deviceId))
				return true;
		}
		
		return false;
	}

}
