package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.device.api.IPaginatedEntity;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A message's identity is its id, a random UUID set at construction. equals and hashCode use only
 * the id. Messages start at step 1 of 1.
 */
public class Message implements EObjectEntity, IPaginatedEntity, Serializable {

	/**
	 * Default serial UID.
	 */
	private static final long serialVersionUID = 1L;

	/** The action. */
	private Action action;

	/** The current step. */
	private int currentStep = 1;

	/** The date. */
	private Date date;

	/** The device. */
	private AbstractDevice device;

	/** The id. */
	private String id = UUID.randomUUID().toString();

	/** The level. */
	private MessageLevel level;

	/** The number of steps. */
	private int numberOfSteps = 1;

	/** The request id. */
	private String requestId;

	/** The sending date. */
	private Date sendingDate;

	/** The type. */
	private MessageType type;

	/** The validity time. */
	private int validityTime;

	/** The values. */
	private Set<MessageContent> values = new HashSet<>();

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
		// Only the id is compared, so two messages with the same content but different ids are not
		// equal. A message whose id was set to null equals only itself.
		if (this.id != null && this.id.equals(((Message) obj).getId()))
			return true;

		return false;
	}

	/**
	 * Gets the action.
	 *
	 * @return the action
	 */
	public final Action getAction() {
		return this.action;
	}

	/**
	 * Gets the current step.
	 *
	 * @return the current step
	 */
	public final int getCurrentStep() {
		return this.currentStep;
	}

	/**
	 * Gets the date.
	 *
	 * @return the date
	 */
	public final Date getDate() {
		return this.date;
	}

	/**
	 * Gets the device.
	 *
	 * @return the device
	 */
	public final AbstractDevice getDevice() {
		return this.device;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralmevio.eobject.core.model.EObjectEntity#getId()
	 */
	@Override
	public final String getId() {
		return this.id;
	}

	/**
	 * Gets the level.
	 *
	 * @return the level
	 */
	public final MessageLevel getLevel() {
		return this.level;
	}

	/**
	 * Gets the number of steps.
	 *
	 * @return the number of steps
	 */
	public final int getNumberOfSteps() {
		return this.numberOfSteps;
	}

	/**
	 * Gets the request id.
	 *
	 * @return the request id
	 */
	public final String getRequestId() {
		return this.requestId;
	}

	/**
	 * Gets the sending date.
	 *
	 * @return the sending date
	 */
	public final Date getSendingDate() {
		return this.sendingDate;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public final MessageType getType() {
		return this.type;
	}

	/**
	 * Gets the validity time.
	 *
	 * @return the validity time
	 */
	public final int getValidityTime() {
		return this.validityTime;
	}

	/**
	 * Gets the values.
	 *
	 * @return the values
	 */
	public final Set<MessageContent> getValues() {
		// This returns the live set, so adding to or removing from it changes this message's
		// contents directly.
		return this.values;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash must follow the same field as equals. If the id changes while the message is
		// inside a hash-based collection, the collection can no longer find it.
		return this.id == null ? 0 : this.id.hashCode();
	}

	/**
	 * Sets the action.
	 *
	 * @param action the new action
	 */
	public final void setAction(final Action action) {
		this.action = action;
	}

	/**
	 * Sets the current step.
	 *
	 * @param currentStep the new current step
	 */
	public final void setCurrentStep(final int currentStep) {
		this.currentStep = currentStep;
	}

	/**
	 * Sets the date.
	 *
	 * @param date the new date
	 */
	public final void setDate(final Date date) {
		this.date = date;
	}

	/**
	 * Sets the device.
	 *
	 * @param device the new device
	 */
	public final void setDevice(final AbstractDevice device) {
		this.device = device;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public final void setId(final String id) {
		// Replacing the id changes equals and hashCode. Do not call this while the message is held
		// in a HashSet or used as a map key.
		this.id = id;
	}

	/**
	 * Sets the level.
	 *
	 * @param level the new level
	 */
	public final void setLevel(final MessageLevel level) {
		this.level = level;
	}

	/**
	 * Sets the number of steps.
	 *
	 * @param numberOfSteps the new number of steps
	 */
	public final void setNumberOfSteps(final int numberOfSteps) {
		this.numberOfSteps = numberOfSteps;
	}

	/**
	 * Sets the request id.
	 *
	 * @param requestId the new request id
	 */
	public final void setRequestId(final String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Sets the sending date.
	 *
	 * @param sendingDate the new sending date
	 */
	public final void setSendingDate(final Date sendingDate) {
		this.sendingDate = sendingDate;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public final void setType(final MessageType type) {
		this.type = type;
	}

	/**
	 * Sets the validity time.
	 *
	 * @param validityTime the new validity time
	 */
	public final void setValidityTime(final int validityTime) {
		this.validityTime = validityTime;
	}

	/**
	 * Sets the values.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public final void setValues(final String name, final String value) {
		// Each call builds a new content entry linked back to this message and adds it.
		// HashSet.add never replaces an element it already holds.
		MessageContent messageContent = new MessageContent();
		messageContent.setMessage(this);
		messageContent.setName(name);
		messageContent.setValue(value);
		this.getValues().add(messageContent);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The step is printed as current over total, for example "step=2/3" when currentStep is 2
		// and numberOfSteps is 3.
		return "Message [id=" + this.id + ", requestId=" + this.requestId + ", device=" + this.device + ", action=" + this.action + ", date=" + this.date + ", sendingDate=" + this.sendingDate + ", validityTime=" + this.validityTime
				+ ", type=" + this.type + ", level=" + this.level + ", step=" + this.currentStep + "/" + this.numberOfSteps + ", values=" + this.values + "]";
	}
}
