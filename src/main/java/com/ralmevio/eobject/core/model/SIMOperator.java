package com.ralmevio.eobject.core.model;

import java.io.Serializable;

/**
 * An operator's identity is codeOperator alone. label and providerURL play no part in equals or
 * hashCode.
 */
public class SIMOperator implements Serializable {

	private static final long serialVersionUID = 1L;

	private String codeOperator;

	private String label;

	private String providerURL;

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		final SIMOperator other = (SIMOperator) obj;
		// Two operators that both have a null code are equal, and both hash to 31.
		if (this.codeOperator == null) {
			if (other.codeOperator != null)
				return false;
		} else if (!this.codeOperator.equals(other.codeOperator))
			return false;
		return true;
	}

	/**
	 * @return the codeOperator
	 */
	public String getCodeOperator() {
		return this.codeOperator;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * @return the providerURL
	 */
	public String getProviderURL() {
		return this.providerURL;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Worked example: a null code gives 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.codeOperator == null ? 0 : this.codeOperator.hashCode());
		return result;
	}

	/**
	 * @param codeOperator the codeOperator to set
	 */
	public void setCodeOperator(final String codeOperator) {
		this.codeOperator = codeOperator;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * @param providerURL the providerURL to set
	 */
	public void setProviderURL(final String providerURL) {
		this.providerURL = providerURL;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// providerURL is not printed.
		return "SIMOperator [codeOperator=" + this.codeOperator + ", label=" + this.label + "]";
	}
}
