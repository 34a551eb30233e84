/*
 * Groups gateways of a company under a label. The id is created on demand: getId and initId both
 * store a random UUID when none is set, while hashCode reads the field directly. beforeRemove
 * drops this collection from each gateway's own collection set.
 */
package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.device.api.IPaginatedEntity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class DeviceCollection implements EObjectEntity, IPaginatedEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String label;

	private Company company;

	private Set<Gateway> gateways = new HashSet<>();

	/**
	 * Only the gateways' side is emptied; this collection's own gateways set keeps its members.
	 */
	public void beforeRemove() {
		for (Gateway gateway : gateways) {
			Set<DeviceCollection> deviceCollections = gateway.getDeviceCollections();
			deviceCollections.remove(this);
		}
	}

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
		// Reading other.getId() stores a random id in the other collection if it had none, so
		// comparing can change the other object; such a fresh id never matches.
		DeviceCollection other = (DeviceCollection) obj;
		// if id is null, maybe it is a new entity
		if (id == null || !id.equals(other.getId())) {
			return false;
		}
		return true;
	}

	public final Company getCompany() {
		return company;
	}

	public final Set<Gateway> getGateways() {
		return gateways;
	}

	/**
	 * The first call on a collection without an id stores a new UUID, so from then on the id stays
	 * fixed.
	 */
	@Override
	public final String getId() {
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		return id;
	}

	public final String getLabel() {
		return label;
	}

	@Override
	public int hashCode() {
		// without an id, a throwaway random value is hashed
		return (id == null ? UUID.randomUUID().toString() : id).hashCode();
	}

	/**
	 * Same effect as getId without returning the value; does nothing when an id already exists.
	 */
	public void initId() {
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
	}

	public final void setCompany(Company company) {
		this.company = company;
	}

	public final void setGateways(Set<Gateway> gateways) {
		this.gateways = gateways;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return "DeviceCollection [id=" + id + ", label=" + label + ", company=" + company + "]";
	}

}
