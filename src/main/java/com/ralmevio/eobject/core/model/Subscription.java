/*
 * A serializable subscription record that links an Action and an ApplicationProfile with a status,
 * a date, a sending date, a duration and a map of action values. postTransientProperties walks the
 * chain from action to service to device and copies the action name, service name and gateway id,
 * name and status into flat fields. This class has no setters for those fields, so they stay null
 * until that method runs. preRemove removes this subscription from its action's subscriptions and
 * needs the action to be set. Equality and hashing use only the random UUID id.
 */
package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.core.model.enums.SubscriptionStatus;
import com.ralmevio.eobject.device.api.IPaginatedEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Subscription implements IPaginatedEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private Action action;

	private String actionName;

	private Map<String, String> actionValues = new HashMap<>();

	private ApplicationProfile applicationProfile;

	private Date date;

	/**
	 * Starts at -1 rather than 0 until setDuration is called.
	 */
	private int duration = -1;

	private EventSummary eventSummary;

	private String gatewayId;

	private String gatewayName;

	private String gatewayStatus;

	private String id = UUID.randomUUID().toString();

	private Date sendingDate;

	private String serviceName;

	private SubscriptionStatus status;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		// Only the id is compared, so a null id equals nothing but the same reference.
		if (this.id != null && this.id.equals(((Subscription) obj).getId()))
			return true;

		return false;
	}

	public Action getAction() {
		return this.action;
	}

	public String getActionName() {
		return this.actionName;
	}

	/**
	 * Returns the field itself, so changes made by a caller change this subscription's values.
	 */
	public Map<String, String> getActionValues() {
		return this.actionValues;
	}

	public ApplicationProfile getApplicationProfile() {
		return this.applicationProfile;
	}

	public Date getDate() {
		return this.date;
	}

	public int getDuration() {
		return this.duration;
	}

	public EventSummary getEventSummary() {
		return this.eventSummary;
	}

	public String getGatewayId() {
		return this.gatewayId;
	}

	public String getGatewayName() {
		return this.gatewayName;
	}

	public String getGatewayStatus() {
		return this.gatewayStatus;
	}

	public String getId() {
		return this.id;
	}

	public Date getSendingDate() {
		return this.sendingDate;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public SubscriptionStatus getStatus() {
		return this.status;
	}

	@Override
	public int hashCode() {
		return this.id == null ? 0 : this.id.hashCode();
	}

	/**
	 * Fills the derived action, service and gateway properties from the action.
	 */
	public void postTransientProperties() {
		// Each link is checked for null, and fields for a missing link keep whatever they held
		// before. For example, an action with a service but no device sets actionName and
		// serviceName and leaves the three gateway fields unchanged.
		if (this.action != null) {
			this.actionName = this.action.getName();
			if (this.action.getService() != null) {
				this.serviceName = this.action.getService().getName();
				if (this.action.getService().getDevice() != null) {
					this.gatewayId = this.action.getService().getDevice().getId();
					this.gatewayName = this.action.getService().getDevice().getFriendlyName();

					// Filled only for gateway devices, and it calls name() on the device status,
					// so that status must not be null.
					if (this.action.getService().getDevice().isGateway())
						this.gatewayStatus = this.action.getService().getDevice().getStatus().name();
				}
			}
		}
	}

	/**
	 * Detaches this subscription from its action.
	 */
	public void preRemove() {
		// Requires the action to be non-null. The entry is matched by the id-based equals, so the
		// id must not have changed since the subscription was added.
		this.action.getSubscriptions().remove(this);
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void setActionValues(Map<String, String> actionValues) {
		this.actionValues = actionValues;
	}

	public void setApplicationProfile(ApplicationProfile applicationProfile) {
		this.applicationProfile = applicationProfile;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setEventSummary(EventSummary eventSummary) {
		this.eventSummary = eventSummary;
	}

	/**
	 * Changing the id also changes hashCode and equality, which affects any collection that
	 * already holds this subscription.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public void setSendingDate(Date sendingDate) {
		this.sendingDate = sendingDate;
	}

	public void setStatus(SubscriptionStatus status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Leaves out the action, the action values and the derived gateway and service fields.
		return "Subscription [id=" + this.id + ", duration=" + this.duration + ", status=" + this.status + ", profile=" + this.applicationProfile + ", date=" + this.date + ", sendingDate=" + this.sendingDate
				+ "]";
	}
}
