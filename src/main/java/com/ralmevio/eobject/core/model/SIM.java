package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.core.model.enums.SIMFormat;
import com.ralmevio.eobject.device.api.IPaginatedEntity;
import com.ralmevio.eobject.sim.SIMStatus;

import java.io.Serializable;

/**
 * A SIM's identity is its serialID, which getId also returns. Nothing is generated, so the id is
 * null until setSerialID is called.
 */
public class SIM implements EObjectEntity, IPaginatedEntity, Serializable {

	public static final String IMPORT_SIMS_XSD = "importSims.xsd";

	private static final long serialVersionUID = 1L;

	private String accountName;

	private String accountNumber;

	private Company company;

	private SIMFormat format;

	private Gateway gateway;

	private String iccid;

	private String msisdn;

	private SIMOperator operator;

	private String puk1;

	private String puk2;

	private String serialID;

	private SIMStatus status;

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj) {

		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;

		// A SIM with a null serialID equals only itself. Any other SIM is never equal to it, even
		// one whose serialID is also null.
		if (this.serialID != null && this.serialID.equals(((SIM) obj).getSerialID()))
			return true;

		return false;
	}

	/**
	 * @return the accountName
	 */
	public String getAccountName() {
		return this.accountName;
	}

	/**
	 * @return the accountNumber
	 */
	public String getAccountNumber() {
		return this.accountNumber;
	}

	/**
	 * @return the company
	 */
	public Company getCompany() {
		return this.company;
	}

	/**
	 * @return the format
	 */
	public SIMFormat getFormat() {
		return this.format;
	}

	/**
	 * @return the gateway
	 */
	public Gateway getGateway() {
		return this.gateway;
	}

	/**
	 * @return the iccid
	 */
	public String getIccid() {
		return this.iccid;
	}

	/**
	 * @see com.ralmevio.eobject.core.model.EObjectEntity#getId()
	 */
	@Override
	public String getId() {
		// There is no separate id field. Changing serialID changes this SIM's id as well.
		return this.serialID;
	}

	/**
	 * @return the msisdn
	 */
	public String getMsisdn() {
		return this.msisdn;
	}

	/**
	 * @return the operator
	 */
	public SIMOperator getOperator() {
		return this.operator;
	}

	/**
	 * @return the puk1
	 */
	public String getPuk1() {
		return this.puk1;
	}

	/**
	 * @return the puk2
	 */
	public String getPuk2() {
		return this.puk2;
	}

	/**
	 * @return the serialID
	 */
	public String getSerialID() {
		return this.serialID;
	}

	/**
	 * @return the status
	 */
	public SIMStatus getStatus() {
		return this.status;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Worked example: with a null serialID the result is 31 * 1 + 0 = 31. Otherwise it is 31
		// plus the string's hash, with int overflow wrapping.
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.serialID == null ? 0 : this.serialID.hashCode());
		return result;
	}

	/**
	 * @param accountName the accountName to set
	 */
	public void setAccountName(final String accountName) {
		this.accountName = accountName;
	}

	/**
	 * @param accountNumber the accountNumber to set
	 */
	public void setAccountNumber(final String accountNumber) {
		this.accountNumber = accountNumber;
	}

	/**
	 * @param company the company to set
	 */
	public void setCompany(final Company company) {
		this.company = company;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(final SIMFormat format) {
		this.format = format;
	}

	/**
	 * @param gateway the gateway to set
	 */
	public void setGateway(final Gateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * @param iccid the iccid to set
	 */
	public void setIccid(final String iccid) {
		this.iccid = iccid;
	}

	/**
	 * @param msisdn the msisdn to set
	 */
	public void setMsisdn(final String msisdn) {
		this.msisdn = msisdn;
	}

	/**
	 * @param operator the operator to set
	 */
	public void setOperator(final SIMOperator operator) {
		this.operator = operator;
	}

	/**
	 * @param puk1 the puk1 to set
	 */
	public void setPuk1(final String puk1) {
		this.puk1 = puk1;
	}

	/**
	 * @param puk2 the puk2 to set
	 */
	public void setPuk2(final String puk2) {
		this.puk2 = puk2;
	}

	/**
	 * @param serialID the serialID to set
	 */
	public void setSerialID(final String serialID) {
		// This changes getId, equals and hashCode together. Do not call it while the SIM is held
		// in a hash-based collection.
		this.serialID = serialID;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(final SIMStatus status) {
		this.status = status;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return "SIM [serialID=" + this.serialID + ", msisdn=" + this.msisdn + ", iccid=" + this.iccid + ", accountName=" + this.accountName + ", accountNumber=" + this.accountNumber + ", format=" + this.format
				+ ", status=" + this.status + ", puk1=" + this.puk1 + ", puk2=" + this.puk2 + ", operator=" + this.operator + ", company=" + this.company + "]";
	}
}
