/*
 * Holds one company's device counts by status, plus counts of responses and events and a total of
 * the seven status counts. setCount writes the status count chosen by a DeviceStatus value and
 * then recomputes the total. The individual setters, setCountTotal included, write only their own
 * field and leave countTotal as it was, so the total equals the sum only when setCount made the
 * latest change.
 */
package com.ralmevio.eobject.core.analysis.model;

import com.ralmevio.eobject.core.model.Company;
import com.ralmevio.eobject.core.model.enums.DeviceStatus;

/**
 * class which is containing aggregated counts of devices by status, of responses and of events.
 * 
 *  
 */
public class AnalysisReportResult extends IAnalysisResult {

    private static final long serialVersionUID = 1L;
    private int countPreprovisioned = 0;
    private int countProvisioned = 0;
    private int countActive = 0;
    private int countInactive = 0;
    private int countDisabled = 0;
    private int countDeleted = 0;
    private int countUpgrading = 0;

    /**
     * Either the sum of the seven status counts as of the last setCount call or the value last
     * stored by setCountTotal; responses and events are never part of it.
     */
    private int countTotal = 0;

    private int countResponses = 0;

    private int countEvents = 0;

    private Company company;

    public AnalysisReportResult() {
	super();
    }

    public AnalysisReportResult(Company company) {
	super();
	this.company = company;
    }

    public Company getCompany() {
	return company;
    }

    public int getCountActive() {
	return countActive;
    }

    public int getCountDeleted() {
	return countDeleted;
    }

    public int getCountDisabled() {
	return countDisabled;
    }

    public int getCountEvents() {
	return countEvents;
    }

    public int getCountInactive() {
	return countInactive;
    }

    public int getCountPreprovisioned() {
	return countPreprovisioned;
    }

    public int getCountProvisioned() {
	return countProvisioned;
    }

    public int getCountResponses() {
	return countResponses;
    }

    public int getCountTotal() {
	return countTotal;
    }

    public int getCountUpgrading() {
	return countUpgrading;
    }

    public void setCompany(Company company) {
	this.company = company;
    }

    /**
     * Replaces the chosen count rather than adding to it. Example: on a fresh object,
     * setCount(ACTIVE, 3) then setCount(INACTIVE, 2) gives countTotal 5, and a later
     * setCount(ACTIVE, 4) gives 6.
     */
    public void setCount(DeviceStatus deviceStatus, int count) {
	// A null deviceStatus makes this switch throw NullPointerException before any field or the
	// total changes.
	switch (deviceStatus) {
	case PREPROVISIONED:
	    countPreprovisioned = count;
	    break;

	case PROVISIONED:
	    countProvisioned = count;
	    break;

	case ACTIVE:
	    countActive = count;
	    break;

	case INACTIVE:
	    countInactive = count;
	    break;

	case DISABLED:
	    countDisabled = count;
	    break;

	case DELETED:
	    countDeleted = count;
	    break;

	case UPGRADING:
	    countUpgrading = count;
	    break;
	// Any status outside these seven changes no count, but the total below is still recomputed
	// from the stored fields.
	default:
	    break;

	}

	// also put to keep a total
	this.countTotal = countPreprovisioned + countProvisioned + countActive + countInactive + countDisabled
		+ countDeleted + countUpgrading;
    }

    public void setCountActive(int countActive) {
	this.countActive = countActive;
    }

    public void setCountDeleted(int countDeleted) {
	this.countDeleted = countDeleted;
    }

    public void setCountDisabled(int countDisabled) {
	this.countDisabled = countDisabled;
    }

    public void setCountEvents(int countEvents) {
	this.countEvents = countEvents;
    }

    public void setCountInactive(int countInactive) {
	this.countInactive = countInactive;
    }

    public void setCountPreprovisioned(int countPreprovisioned) {
	this.countPreprovisioned = countPreprovisioned;
    }

    public void setCountProvisioned(int countProvisioned) {
	this.countProvisioned = countProvisioned;
    }

    public void setCountResponses(int countResponses) {
	this.countResponses = countResponses;
    }

    public void setCountTotal(int countTotal) {
	this.countTotal = countTotal;
    }

    public void setCountUpgrading(int countUpgrading) {
	this.countUpgrading = countUpgrading;
    }

    @Override
    public String toString() {
	// Prints only the company id, or null when no company is set, instead of the whole Company
	// object.
	return "AnalysisReport [company=" + (company == null ? null : company.getId()) + ", countPreprovisioned=" + countPreprovisioned + ", countProvisioned="
		+ countProvisioned + ", countActive=" + countActive + ", countInactive=" + countInactive + ", countDisabled="
		+ countDisabled + ", countDeleted=" + countDeleted + ", countUpgrading=" + countUpgrading + ", countTotal=" + countTotal
		+ ", countResponses=" + countResponses + ", countEvents=" + countEvents + "]";
    }

}
