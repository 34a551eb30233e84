/*
 * A company's labelled settings for one media provider, stored as string key-value pairs. A random
 * UUID id is set on construction and is all that equals and hashCode compare.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

public class MediaProviderConfig implements EObjectEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private String id = UUID.randomUUID().toString();

	private Company company;

	/**
	 * Not created on demand, so it stays null until setConfig is called.
	 */
	private Map<String, String> config;

	private String label;

	private MediaProvider mediaProvider;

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
		// Only an exact class match with the same non-null id counts as equal.
		MediaProviderConfig other = (MediaProviderConfig) obj;
		// if id is null, maybe it is a new entity
		if (id == null || !id.equals(other.getId())) {
			return false;
		}
		return true;
	}

	public Company getCompany() {
		return company;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public MediaProvider getMediaProvider() {
		return mediaProvider;
	}

	/**
	 * The id's hash, or 0 for a null id.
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

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setMediaProvider(MediaProvider mediaProvider) {
		this.mediaProvider = mediaProvider;
	}
}
