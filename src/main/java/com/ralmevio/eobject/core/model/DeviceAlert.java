/*
 * Ties a filter string and an action to a time slot, a media provider config and a template. Each
 * instance gets a random UUID as id when created, and equality and hashing rest on that id alone.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.UUID;

public class DeviceAlert implements EObjectEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled at construction, so a new alert has an id before it is stored; replacing it through
	 * setId changes its hash, so it must not change while the alert sits in a hash-based set.
	 */
	private String id = UUID.randomUUID().toString();

	private String filter;

	private Action action;

	private TimeSlot timeSlot;

	private MediaProviderConfig mediaProviderConfig;

	private Template template;

	/**
	 * Requires the exact same class; a null id matches nothing but the same instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DeviceAlert other = (DeviceAlert) obj;
		// if id is null, maybe it is a new entity
		if (id == null || !id.equals(other.getId())) {
			return false;
		}
		return true;
	}

	public Action getAction() {
		return action;
	}

	public String getFilter() {
		return filter;
	}

	@Override
	public String getId() {
		return id;
	}

	public MediaProviderConfig getMediaProviderConfig() {
		return mediaProviderConfig;
	}

	public Template getTemplate() {
		return template;
	}

	public TimeSlot getTimeSlot() {
		return timeSlot;
	}

	/**
	 * Gives 31 plus the id's hash, or 31 for a null id, in line with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMediaProviderConfig(MediaProviderConfig mediaProviderConfig) {
		this.mediaProviderConfig = mediaProviderConfig;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public void setTimeSlot(TimeSlot timeSlot) {
		this.timeSlot = timeSlot;
	}
}
