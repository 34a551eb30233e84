package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.UUID;

/**
 * The id is a random UUID set at construction. Equality and hash depend on it alone.
 */
public class PendingAttribute implements EObjectEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private AbstractDevice device;

	private String group;

	private String id = UUID.randomUUID().toString();

	private String name;

	private String pendingValue;

	private String requestId;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		PendingAttribute other = (PendingAttribute) obj;
		// Unlike Message, two attributes that both have a null id are equal here. hashCode gives
		// both of them 0, which keeps the two methods consistent.
		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * @return the device
	 */
	public AbstractDevice getDevice() {
		return this.device;
	}

	/**
	 * @return the group
	 */
	public String getGroup() {
		return this.group;
	}

	/**
	 * @see com.ralmevio.eobject.core.model.EObjectEntity#getId()
	 */
	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the pendingValue
	 */
	public String getPendingValue() {
		return this.pendingValue;
	}

	public String getRequestId() {
		return this.requestId;
	}

	@Override
	public int hashCode() {
		return this.id == null ? 0 : this.id.hashCode();
	}

	/**
	 * @param device
	 *            the device to set
	 */
	public void setDevice(AbstractDevice device) {
		this.device = device;
	}

	/**
	 * @param group
	 *            the group to set
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		// A new id changes equals and hashCode. Do not call this while the attribute is held in a
		// hash set or used as a map key.
		this.id = id;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param pendingValue
	 *            the pendingValue to set
	 */
	public void setPendingValue(String pendingValue) {
		this.pendingValue = pendingValue;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	@Override
	public String toString() {
		return "PendingAttribute [id=" + this.id + ", group=" + this.group + ", name=" + this.name + ", pendingValue=" + this.pendingValue + "]";
	}

}
