package com.ralmevio.eobject.backend.core.tools;

import com.ralmevio.eobject.device.api.DeviceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of workDir/messages.json: the failed messages waiting to be sent.
 */
public class DeviceMessageWrapper {

	private List<DeviceMessage> deviceMessages = new ArrayList<DeviceMessage>();

	public List<DeviceMessage> getDeviceMessages() {
		return deviceMessages;
	}

}
