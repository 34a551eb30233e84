/*
 * A company's named alert setting that pairs a media provider config with a template and a time
 * slot. A random UUID id is set on creation, and equality and hashing use only that id.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.UUID;

public class EObjectAlertConfig implements EObjectEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Present from construction; replacing it through setId changes the hash.
	 */
	private String id = UUID.randomUUID().toString();

	private Company company;

	private MediaProviderConfig mediaProviderConfig;

	private Template template;

	private TimeSlot timeSlot;

	private String label;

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
		// A null id matches no other instance, so two configs match only when both carry the same
		// id.
		EObjectAlertConfig other = (EObjectAlertConfig) obj;
		// if id is null, maybe it is a new entity
		if (id == null || !id.equals(other.getId())) {
			return false;
		}
		return true;
	}

	public Company getCompany() {
		return company;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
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
	 * The id's hash, or 0 for a null id; equal configs share an id and so share this value.
	 */
	@Override
	public int hashCode() {
		int result = 0;
		result = result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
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
