/*
 * Builds one EndDeviceTreatment per gateway device at init and routes incoming messages by device
 * id. A known id starts a new DeviceMessageExecutor thread for the message, while an unknown id
 * sends back a FATAL 404 error response. The gateway must already be loaded when init runs.
 */
package com.ralmevio.eobject.backend.core.managers.impl;

import com.ralmevio.eobject.backend.core.DeviceMessageExecutor;
import com.ralmevio.eobject.backend.core.managers.EndDeviceManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * default implementation to manage devices 
 */
public class DefaultEndDeviceManagerImpl extends EndDeviceManager
{

	
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEndDeviceManagerImpl.class);

	private Map<String, EndDeviceTreatment> endDeviceTreatments = new HashMap<>();

    @Override
    public void init()
    {
        for(EndDevice aEndDevice : GatewayManager.getInstance().getGateway().getDevices())
        {
            EndDeviceTreatment endDeviceTreatment = new EndDeviceTreatment(aEndDevice);
            // Devices are keyed by id; a repeated id replaces the earlier treatment in the map,
            // although that earlier treatment has already started its subscriptions.
            endDeviceTreatments.put(aEndDevice.getId(), endDeviceTreatment);
            LOGGER.info("endDeviceTreatment added for endDevice {}", aEndDevice.getId());
            endDeviceTreatment.initAutoStartSubscriptions();
        }        
    } 

    @Override
	public void forward(DeviceMessage _deviceMessage)
	{
		LOGGER.info("manager received message {}", _deviceMessage);

		//look for the device that can treat the message 
		EndDeviceTreatment endDeviceTreatment = endDeviceTreatments.get(_deviceMessage.getDeviceId());
		// The treatment is only used to check that the device exists; the message itself goes to a
		// DeviceMessageExecutor, with one new thread per message.
		if (endDeviceTreatment != null)
		{
            new Thread(new DeviceMessageExecutor(_deviceMessage)).start();
		}
		else
		{
			LOGGER.warn("no end device found");
			//no device for that message
			DeviceMessage error = MessageHelper.createResponseError(_deviceMessage, MessageLevel.FATAL, 404, "endDevice not found");
			
			
			GatewayManager.getInstance().getSenderImpl().sendMessage(error);
		}
	}

	/**
	 * get the map of endDeviceTreatments
	 * 
	 * @return return a map of {@linkplain EndDeviceTreatment}
	 */
	public Map<String, EndDeviceTreatment> getEndDeviceTreatments()
	{
		// The field itself is returned, so callers see and can change the manager's own entries.
		return endDeviceTreatments;
	}
}
