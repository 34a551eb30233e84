/*
 * Counts responses and events for one company in one year and month, and derives the quarter and
 * semester of that month in prePersist. Months run from 0 to 11, so prePersist must run after
 * setMonth for the quarter and semester to match.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;

public class CompanyCommunicationCounter implements EObjectEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private Company company;

	private String id;

	private int year = 0;

	private int month = 0;

	/**
	 * Set only by prePersist; stays 0 until then, or keeps its old value when the month is outside
	 * 0 to 11.
	 */
	private int quarter = 0;

	private int semester = 0;

	private int responses = 0;

	private int events = 0;

	public Company getCompany() {
		return company;
	}

	public int getEvents() {
		return events;
	}

	@Override
	public String getId() {
		return id;
	}

	public int getMonth() {
		return month;
	}

	public int getQuarter() {
		return quarter;
	}

	public int getResponses() {
		return responses;
	}

	public int getSemester() {
		return semester;
	}

	public int getYear() {
		return year;
	}

	/**
	 * Plain int increment; past Integer.MAX_VALUE the count wraps to a negative number.
	 */
	public void incEvents() {
		events++;
	}

	public void incResponses() {
		responses++;
	}

	/**
	 * Maps a zero-based month to its quarter and half-year: month 4 gives quarter 2 and semester
	 * 1, month 11 gives quarter 4 and semester 2; any other month leaves both fields unchanged.
	 */
	public void prePersist() {
		switch (month) {
		case 0:
		case 1:
		case 2:
			quarter = 1;
			semester = 1;
			break;
		case 3:
		case 4:
		case 5:
			quarter = 2;
			semester = 1;
			break;
		case 6:
		case 7:
		case 8:
			quarter = 3;
			semester = 2;
			break;
		case 9:
		case 10:
		case 11:
			quarter = 4;
			semester = 2;
			break;
		default:
			break;
		}
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setYear(int year) {
		this.year = year;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(100);
		builder.append("CompanyCommunicationCounter [id=");
		builder.append(id).append(", year=");
		builder.append(year).append(", month=");
		builder.append(month).append(", quarter=");
		builder.append(quarter).append(", semester=");
		builder.append(semester).append(", responses=");
		builder.append(responses).append(", events=");
		builder.append(events);
		builder.append("]");
		return builder.toString();
	}
}
