/*
 * Describes one uploaded release of a firmware: upload date, severity, url and version. Its id is
 * a random UUID from construction, and equals and hashCode compare only that id.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class FirmwareRelease implements EObjectEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private String id = UUID.randomUUID().toString();

	private Date dateUpload;

	private String severity;

	private String url;

	private String version;

	private Firmware firmware;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An instanceof check lets subclasses match too; two releases with null ids are treated as
		// equal.
		if (!(obj instanceof FirmwareRelease)) {
			return false;
		}
		FirmwareRelease other = (FirmwareRelease) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	public Date getDateUpload() {
		return dateUpload;
	}

	public Firmware getFirmware() {
		return firmware;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getSeverity() {
		return severity;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Gives 31 plus the id hash, or 31 when the id is null, so releases that are equal hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public void setDateUpload(Date dateUpload) {
		this.dateUpload = dateUpload;
	}

	public void setFirmware(Firmware firmware) {
		this.firmware = firmware;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Embeds the firmware's own toString, so its output depends on that class.
	 */
	@Override
	public String toString() {
		return "FirmwareRelease[id=" + id + ", date_upload=" + dateUpload + ", severity=" + severity + ", url=" + url
				+ ", version=" + version + ", firmware=" + firmware + "]";
	}
}
