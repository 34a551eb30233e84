/*
 * The root object JAXB builds from update.xml using field access. Properties and tasks are read
 * from wrapper elements (properties/property and tasks/task). The other fields come from elements
 * that carry their own names. Only getters exist, so after unmarshalling the content is read as it
 * was parsed. Both lists start empty and are returned live.
 */
package com.ralmevio.eobject.backend.core.update;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Content of update.xml: the agent and versions it applies to, the ${name} properties its text
 * may use, and the tasks to run in order.
 */
@XmlRootElement(name = "softwareUpdate")
@XmlAccessorType(XmlAccessType.FIELD)
public class SoftwareUpdate {

	/** A placeholder such as ${from-version-path}. */
	public static final Pattern PROPERTIES_PATTERN = Pattern.compile("\\$\\{[A-Za-z0-9._-]+\\}");

	/**
	 * The from and to versions each carry a number and a directory path, read from their own
	 * elements.
	 */
	private String targetAgent;
	private Version fromVersion;
	private Version toVersion;

	/**
	 * The expected form is properties containing property elements. A file with no properties
	 * keeps the empty list.
	 */
	@XmlElementWrapper(name = "properties")
	@XmlElement(name = "property")
	private List<Property> properties = new ArrayList<Property>();

	/**
	 * The list keeps document order, which is the order the tasks are listed to run in.
	 */
	@XmlElementWrapper(name = "tasks")
	@XmlElement(name = "task")
	private List<Task> tasks = new ArrayList<Task>();

	public String getTargetAgent() {
		return targetAgent;
	}

	public Version getFromVersion() {
		return fromVersion;
	}

	public Version getToVersion() {
		return toVersion;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public List<Task> getTasks() {
		return tasks;
	}

	@Override
	public String toString() {
		// Nests the toString of each version, property and task, so one log line shows the whole
		// parsed update.
		return "SoftwareUpdate [targetAgent=" + targetAgent + ", fromVersion=" + fromVersion + ", toVersion="
				+ toVersion + ", properties=" + properties + ", tasks=" + tasks + "]";
	}

}
