/*
 * A serializable task record that holds a company, creation and start dates, a description, an
 * owner, a status and a type. Each new instance gets a random UUID string as its id, and equals
 * and hashCode compare only that id, so two tasks with the same id are equal whatever their other
 * fields hold. Replacing the id through setId while the task sits in a hash-based collection
 * changes its hash code.
 */
package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.core.model.enums.TaskStatus;
import com.ralmevio.eobject.core.model.enums.TaskType;
import com.ralmevio.eobject.device.api.IPaginatedEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class MonitoredTask implements EObjectEntity, IPaginatedEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private Company company;

	private Date creationDate;

	private String description;

	/**
	 * Drawn at construction, so two freshly built tasks never compare equal unless setId gives
	 * them the same id.
	 */
	private String id = UUID.randomUUID().toString();

	private String owner;

	private Date startDate;

	private TaskStatus status;

	private TaskType type;

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		// A null id makes this return false even against another task whose id is also null; only
		// the same reference, caught above, is equal then.
		if (this.id != null && this.id.equals(((MonitoredTask) obj).getId()))
			return true;

		return false;
	}

	public final Company getCompany() {
		return this.company;
	}

	public final Date getCreationDate() {
		return this.creationDate;
	}

	public final String getDescription() {
		return this.description;
	}

	/**
	 * @see com.ralmevio.eobject.core.model.EObjectEntity#getId()
	 */
	@Override
	public final String getId() {
		return this.id;
	}

	public final String getOwner() {
		return this.owner;
	}

	public final Date getStartDate() {
		return this.startDate;
	}

	public final TaskStatus getStatus() {
		return this.status;
	}

	public final TaskType getType() {
		return this.type;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// A null id hashes to 0, which stays consistent with equals because a null-id task only
		// equals itself.
		return this.id == null ? 0 : this.id.hashCode();
	}

	public final void setCompany(Company company) {
		this.company = company;
	}

	public final void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final void setOwner(String owner) {
		this.owner = owner;
	}

	public final void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public final void setStatus(TaskStatus status) {
		this.status = status;
	}

	public final void setType(TaskType type) {
		this.type = type;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// Prints only the id, the company through Company's own toString, and the status.
		return "MonitoredTask [id=" + this.id + ", company=" + this.company + ", status=" + this.status + "]";
	}

}
