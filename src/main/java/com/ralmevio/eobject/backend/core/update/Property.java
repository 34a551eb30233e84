/*
 * A name/value pair read from a property element of the properties list.
 * SoftwareUpdate.PROPERTIES_PATTERN matches placeholders of the form ${name}.
 */
package com.ralmevio.eobject.backend.core.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A property whose value replaces ${name} in update.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Property {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// SoftwareUpdate.toString includes this text for each property.
		return "Property [name=" + name + ", value=" + value + "]";
	}

}
