package com.ralmevio.eobject.core.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON form of a list of attributes: {"deviceAttributes":[{"group","name","value"}]}.
 */
public class DeviceAttributeWrapper {

	private List<DeviceAttribute> deviceAttributes = new ArrayList<DeviceAttribute>();

	public List<DeviceAttribute> getDeviceAttributes() {
		return deviceAttributes;
	}

}
