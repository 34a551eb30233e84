package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.core.model.enums.ItemType;
import com.ralmevio.eobject.core.model.enums.OperationStatus;
import com.ralmevio.eobject.core.model.enums.OperationType;
import com.ralmevio.eobject.device.api.IPaginatedEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * No id is generated here, so a log's id stays null until setId is called. The four counters start
 * at 0 rather than null.
 */
public class PlatformLogs implements EObjectEntity, IPaginatedEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The counters are boxed Integers. Unboxing one throws NullPointerException only if a setter
	 * stored null in it.
	 */
	private Integer cntActive = 0;

	private Integer cntCreated = 0;

	private Integer cntDeleted = 0;

	private Integer cntInactive = 0;

	private Company company;

	private Date date;

	private String id;

	private String itemId;

	private String itemNextStatus;

	private String itemPreviousStatus;

	private ItemType itemType;

	private String operationMessage;

	private OperationStatus operationStatus;

	private OperationType operationType;

	private Date simpleDate;

	/**
	 * Copies the date into the simple date.
	 */
	public void addInCompany() {
		// This copies the reference, not the value. simpleDate and date then share one Date
		// object, so mutating either one changes both.
		this.simpleDate = date;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		PlatformLogs other = (PlatformLogs) obj;
		// Two logs whose id is still null compare equal and both hash to 0. A hash set therefore
		// keeps only one log that has no id.
		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * @return the cntActive
	 */
	public Integer getCntActive() {
		return this.cntActive;
	}

	/**
	 * @return the cntCreated
	 */
	public Integer getCntCreated() {
		return this.cntCreated;
	}

	/**
	 * @return the cntDeleted
	 */
	public Integer getCntDeleted() {
		return this.cntDeleted;
	}

	/**
	 * @return the cntInactive
	 */
	public Integer getCntInactive() {
		return this.cntInactive;
	}

	/**
	 * @return the company
	 */
	public Company getCompany() {
		return this.company;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return this.date;
	}

	/**
	 * @see com.ralmevio.eobject.core.model.EObjectEntity#getId()
	 */
	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * @return the itemId
	 */
	public String getItemId() {
		return this.itemId;
	}

	/**
	 * @return the itemNextStatus
	 */
	public String getItemNextStatus() {
		return this.itemNextStatus;
	}

	/**
	 * @return the itemPreviousStatus
	 */
	public String getItemPreviousStatus() {
		return this.itemPreviousStatus;
	}

	/**
	 * @return the itemType
	 */
	public ItemType getItemType() {
		return this.itemType;
	}

	/**
	 * @return the operationMessage
	 */
	public String getOperationMessage() {
		return this.operationMessage;
	}

	/**
	 * @return the operationStatus
	 */
	public OperationStatus getOperationStatus() {
		return this.operationStatus;
	}

	/**
	 * @return the operationType
	 */
	public OperationType getOperationType() {
		return this.operationType;
	}

	/**
	 * @return the simpleDate
	 */
	public Date getSimpleDate() {
		return this.simpleDate;
	}

	@Override
	public int hashCode() {
		return this.id == null ? 0 : this.id.hashCode();
	}

	/**
	 * @param cntActive
	 *            the cntActive to set
	 */
	public void setCntActive(Integer cntActive) {
		this.cntActive = cntActive;
	}

	/**
	 * @param cntCreated
	 *            the cntCreated to set
	 */
	public void setCntCreated(Integer cntCreated) {
		this.cntCreated = cntCreated;
	}

	/**
	 * @param cntDeleted
	 *            the cntDeleted to set
	 */
	public void setCntDeleted(Integer cntDeleted) {
		this.cntDeleted = cntDeleted;
	}

	/**
	 * @param cntInactive
	 *            the cntInactive to set
	 */
	public void setCntInactive(Integer cntInactive) {
		this.cntInactive = cntInactive;
	}

	/**
	 * @param company
	 *            the company to set
	 */
	public void setCompany(Company company) {
		this.company = company;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param itemId
	 *            the itemId to set
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * @param itemNextStatus
	 *            the itemNextStatus to set
	 */
	public void setItemNextStatus(String itemNextStatus) {
		this.itemNextStatus = itemNextStatus;
	}

	/**
	 * @param itemPreviousStatus
	 *            the itemPreviousStatus to set
	 */
	public void setItemPreviousStatus(String itemPreviousStatus) {
		this.itemPreviousStatus = itemPreviousStatus;
	}

	/**
	 * @param itemType
	 *            the itemType to set
	 */
	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	/**
	 * @param operationMessage
	 *            the operationMessage to set
	 */
	public void setOperationMessage(String operationMessage) {
		this.operationMessage = operationMessage;
	}

	/**
	 * @param operationStatus
	 *            the operationStatus to set
	 */
	public void setOperationStatus(OperationStatus operationStatus) {
		this.operationStatus = operationStatus;
	}

	/**
	 * @param operationType
	 *            the operationType to set
	 */
	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}

	/**
	 * @param simpleDate
	 *            the simpleDate to set
	 */
	public void setSimpleDate(Date simpleDate) {
		this.simpleDate = simpleDate;
	}

	@Override
	public String toString() {
		// Only the company's id is printed, or the text "null" when no company is set.
		String companyId = this.company != null ? this.company.getId() : "null";
		return "PlatformLogs [id=" + this.id + ", date=" + this.date + ", company=" + companyId + ", itemType=" + this.itemType + ", itemId=" + this.itemId + ", itemPreviousStatus=" + this.itemPreviousStatus
				+ ", itemNextStatus=" + this.itemNextStatus + ", operationType=" + this.operationType + ", operationStatus=" + this.operationStatus + ", cntActive=" + this.cntActive + ", cntInactive="
				+ this.cntInactive + ", cntCreated=" + this.cntCreated + ", cntDeleted=" + this.cntDeleted + "]";
	}

}
