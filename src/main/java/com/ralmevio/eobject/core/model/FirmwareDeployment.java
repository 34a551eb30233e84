/*
 * Records a device's deployment of a firmware release, with a status string and a date. The id is
 * a random UUID from construction and is the sole basis of equality and hashing.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class FirmwareDeployment implements EObjectEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private String id = UUID.randomUUID().toString();

	private String status;

	private Date date;

	private AbstractDevice device;

	private FirmwareRelease firmwareRelease;

	/**
	 * Static accessor for the serialization version constant, which is 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses instanceof rather than a class match, so a subclass instance with the same id also
		// counts as equal.
		if (!(obj instanceof FirmwareDeployment)) {
			return false;
		}
		FirmwareDeployment other = (FirmwareDeployment) obj;
		// Unlike the other entities, two deployments that both have null ids are equal here.
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	public Date getDate() {
		return date;
	}

	public AbstractDevice getDevice() {
		return device;
	}

	public FirmwareRelease getFirmwareRelease() {
		return firmwareRelease;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setFirmwareRelease(FirmwareRelease firmwareRelease) {
		this.firmwareRelease = firmwareRelease;
	}

	/**
	 * Sets the device field; it is the only setter for the device.
	 */
	public void setFk_device_id(AbstractDevice device) {
		this.device = device;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Dereferences both device and firmware release, so each must be set before calling.
	 */
	@Override
	public String toString() {
		return "FirmwareDeployment[id=" + id + ", status=" + status + ", date=" + date + ", device=" + device.getId()
				+ ", firmwareRelease=" + firmwareRelease.getId() + "]";
	}
}
