/*
 * Serializable chart holding its companies; getCompanies returns the live set, so callers change
 * it directly.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Chart shared by companies.
 */
public class Chart implements Serializable {

	private static final long serialVersionUID = 1L;

	private Set<Company> companies = new HashSet<>();

	public Set<Company> getCompanies() {
		return companies;
	}

}
