/*
 * One task element of update.xml, bound through its fields. Its name is a task name from
 * MappingAction, its rollback element gives a flag, and its parameters are read from
 * parameters/parameter.
 */
package com.ralmevio.eobject.backend.core.update;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A task of update.xml: the name of its action (see MappingAction) and its parameters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Task {

	private String name;
	/**
	 * Defaults to false when the element is absent.
	 */
	private boolean rollback;

	/**
	 * Keeps document order. With no parameters element, the list stays empty.
	 */
	@XmlElementWrapper(name = "parameters")
	@XmlElement(name = "parameter")
	private List<Parameter> parameters = new ArrayList<Parameter>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRollback() {
		return rollback;
	}

	public void setRollback(boolean rollback) {
		this.rollback = rollback;
	}

	/**
	 * Returns the live list.
	 */
	public List<Parameter> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return "Task [name=" + name + ", rollback=" + rollback + ", parameters=" + parameters + "]";
	}

}
