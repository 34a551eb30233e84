/*
 * A name/value pair read from a task's parameter element. With field access, JAXB sets the private
 * fields directly rather than going through the setters.
 */
package com.ralmevio.eobject.backend.core.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A parameter of a task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Parameter {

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
		// Task.toString includes this text for each of its parameters.
		return "Parameter [name=" + name + ", value=" + value + "]";
	}

}
