package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The id is not assigned at construction. It is created lazily on the first call to getId, hashCode
 * or updateServiceOfActions.
 */
public class Service implements EObjectEntity, Serializable {

	/**
	 * Name of the manageAttribute service
	 */
	public static final String MANAGE_ATTRIBUTE_SERVICE_NAME = "manageAttributeService";

	/**
	 * Name of the manageEndDevice service
	 */
	public static final String MANAGE_END_DEVICE_SERVICE_NAME = "manageEndDeviceService";

	/**
	 * Name of the notification service
	 */
	public static final String NOTIFICATION_SERVICE_NAME = "notification";

	private static final long serialVersionUID = 1L;

	private Set<Action> actions = new HashSet<>();

	private String controlURI;

	private String description;

	private AbstractDevice device;

	private String eventSubURI;

	private String id;

	private String implementation;

	private String name;

	private String serviceType;

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;

		// Calling getId on the other service assigns it an id if it had none. Even so, a service
		// whose own id is null equals only itself.
		if (this.id != null && this.id.equals(((Service) obj).getId()))
			return true;

		return false;
	}

	/**
	 * @return the actions
	 */
	public final Set<Action> getActions() {
		return this.actions;
	}

	/**
	 * @return the controlURI
	 */
	public final String getControlURI() {
		return this.controlURI;
	}

	/**
	 * @return the description
	 */
	public final String getDescription() {
		return this.description;
	}

	/**
	 * @return the device
	 */
	public final AbstractDevice getDevice() {
		return this.device;
	}

	/**
	 * @return the eventSubURI
	 */
	public final String getEventSubURI() {
		return this.eventSubURI;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralmevio.eobject.core.model.EObjectEntity#getId()
	 */
	@Override
	public final String getId() {
		// This getter has a side effect: the first call fixes a random UUID as the id. Every later
		// call returns that same value.
		if (this.id == null)
			this.id = UUID.randomUUID().toString();
		return this.id;
	}

	/**
	 * @return the implementation
	 */
	public final String getImplementation() {
		return this.implementation;
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * @return the serviceType
	 */
	public final String getServiceType() {
		return this.serviceType;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// While the id is null, the first call assigns it through getId, so the result stays the
		// same from call to call.
		final String idStr = this.getId();
		return idStr.hashCode();
	}

	/**
	 * @param actions the actions to set
	 */
	public final void setActions(final Set<Action> actions) {
		// The given set is stored as is, not copied. updateServiceOfActions iterates it, so a null
		// set makes that call throw.
		this.actions = actions;
	}

	/**
	 * @param controlURI the controlURI to set
	 */
	public final void setControlURI(final String controlURI) {
		this.controlURI = controlURI;
	}

	/**
	 * @param description the description to set
	 */
	public final void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * @param device the device to set
	 */
	public final void setDevice(final AbstractDevice device) {
		this.device = device;
	}

	/**
	 * @param eventSubURI the eventSubURI to set
	 */
	public final void setEventSubURI(final String eventSubURI) {
		this.eventSubURI = eventSubURI;
	}

	/**
	 * @param id the id to set
	 */
	public final void setId(final String id) {
		this.id = id;
	}

	/**
	 * @param implementation the implementation to set
	 */
	public final void setImplementation(final String implementation) {
		this.implementation = implementation;
	}

	/**
	 * @param name the name to set
	 */
	public final void setName(final String name) {
		this.name = name;
	}

	/**
	 * @param serviceType the serviceType to set
	 */
	public final void setServiceType(final String serviceType) {
		this.serviceType = serviceType;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The field is read directly, so this prints null and does not assign an id.
		return "Service [id=" + this.id + ", serviceType=" + this.serviceType + ", name=" + this.name + ", description=" + this.description + ", controlURI=" + this.controlURI + ", eventSubURI="
				+ this.eventSubURI + "]";
	}

	/**
	 * Ensures an id is set and links every action back to this service.
	 */
	public void updateServiceOfActions() {
		// The id is fixed before the actions are linked, so every action points at a service whose
		// id will not change.
		if (this.id == null)
			this.id = UUID.randomUUID().toString();

		for (final Action action : this.actions)
			action.setService(this);
	}
}
