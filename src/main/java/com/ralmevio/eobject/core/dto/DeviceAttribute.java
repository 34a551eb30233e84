package com.ralmevio.eobject.core.dto;

/**
 * An attribute value to set on a device, as read from JSON: group, name and value.
 */
public class DeviceAttribute {

	private String group;

	private String name;

	private String value;

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "DeviceAttribute [group=" + group + ", name=" + name + ", value=" + value + "]";
	}

}
