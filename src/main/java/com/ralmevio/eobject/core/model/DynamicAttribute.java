package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A named value of a device, in a group. The id is a random UUID set at construction; equality
 * and hash depend on it alone. The natural order is by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DynamicAttribute implements EObjectEntity, Serializable, Comparable<DynamicAttribute> {

	private static final long serialVersionUID = 1L;

	/**
	 * Back-reference, left out of JSON and XML.
	 */
	private transient AbstractDevice device;

	private String group;

	private String id = UUID.randomUUID().toString();

	private String name;

	private String value;

	@Override
	public int compareTo(DynamicAttribute other) {
		if (name == null) {
			return other.name == null ? 0 : -1;
		}
		return other.name == null ? 1 : name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		DynamicAttribute other = (DynamicAttribute) obj;
		return this.id == null ? other.id == null : this.id.equals(other.id);
	}

	public String getGroup() {
		return group;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return this.id == null ? 0 : this.id.hashCode();
	}

	public void setDevice(AbstractDevice device) {
		this.device = device;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "DynamicAttribute [id=" + id + ", group=" + group + ", name=" + name + ", value=" + value + "]";
	}

}
