/*
 * Holds a company's contact details, a key-value profile and sets of the entities tied to it, such
 * as users, devices, charts, SIMs, alert and media provider configs. Identity rests on the id
 * alone: equals, hashCode and compareTo all read only it. The chart link is kept on both sides by
 * hand: updateCompaniesOfCharts adds this company to each chart's company set, and preRemove takes
 * it out again before emptying the charts set.
 */
package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.device.api.IPaginatedEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Company implements EObjectEntity, IPaginatedEntity, Serializable, Comparable<Company> {

	private static final long serialVersionUID = 1L;

	/**
	 * Created lazily by getCompanyProfile, so it can be null until that getter runs.
	 */
	private Map<String, String> companyProfile;

	/*
	 * Basic Infos
	 */
	private String id;

	private String name;

	private String address;

	private String email;

	private String phone;

	private Set<User> users = new HashSet<>();

	private Set<AbstractDevice> devices = new HashSet<>();

	private Set<ApplicationProfile> applicationProfiles = new HashSet<>();

	private Set<PlatformLogs> platformLogs = new HashSet<>();

	private Set<Chart> charts = new HashSet<>();

	private Set<SIM> sims = new HashSet<>();

	private Set<MonitoredTask> monitoredTasks = new HashSet<>();

	private Set<CompanyCommunicationCounter> communicationCounters = new HashSet<>();

	/*
	 * Media Providers
	 */
	private Set<MediaProvider> usableMediaProviders = new HashSet<>();

	private Set<MediaProviderConfig> mediaProviderConfigs = new HashSet<>();

	private Set<EObjectAlert> usableEObjectAlerts = new HashSet<>();

	private Set<EObjectAlertConfig> eObjectAlertConfigs = new HashSet<>();

	private Set<Template> templates = new HashSet<>();

	private Set<TimeSlot> timeSlots = new HashSet<>();

	private Set<Firmware> firmwares = new HashSet<>();

	/**
	 * Orders by id ignoring case, so ids "ABC" and "abc" compare as 0 although equals treats them
	 * as different; a null id on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(Company o) {
		return this.getId().compareToIgnoreCase(o.getId());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Company other = (Company) obj;
		// if id is null, maybe it is a new entity
		if (id == null || !id.equals(other.getId())) {
			return false;
		}
		return true;
	}

	public final String getAddress() {
		return address;
	}

	public final Set<Chart> getCharts() {
		return charts;
	}

	/**
	 * Never returns null: a missing map is replaced by an empty HashMap that is kept, so later
	 * calls return the same instance.
	 */
	public final Map<String, String> getCompanyProfile() {
		if (companyProfile == null) {
			companyProfile = new HashMap<>();
		}
		return companyProfile;
	}

	public final String getEmail() {
		return email;
	}

	@Override
	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getPhone() {
		return phone;
	}

	public final Set<EObjectAlert> getUsableEObjectAlerts() {
		return usableEObjectAlerts;
	}

	public final Set<MediaProvider> getUsableMediaProviders() {
		return usableMediaProviders;
	}

	/**
	 * Hashes the id alone, in line with equals; a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		int result = 0;
		result = result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Unlinks this company from the other side of each chart link. The loop must run before
	 * charts.clear(), since clearing first leaves nothing to iterate and the charts would keep
	 * pointing at this company.
	 */
	public void preRemove() {
		for (Chart c : charts) {
			Set<Company> companies = c.getCompanies();
			companies.remove(this);
		}
		charts.clear();
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final void setCharts(Set<Chart> charts) {
		this.charts = charts;
	}

	public final void setCompanyProfile(Map<String, String> companyProfile) {
		this.companyProfile = companyProfile;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setPhone(String phone) {
		this.phone = phone;
	}

	public final void setUsableEObjectAlerts(Set<EObjectAlert> usableEObjectAlerts) {
		this.usableEObjectAlerts = usableEObjectAlerts;
	}

	public final void setUsableMediaProviders(Set<MediaProvider> usableMediaProviders) {
		this.usableMediaProviders = usableMediaProviders;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(100);
		builder.append("Company [id=");
		builder.append(id).append(", name=");
		builder.append(name).append(", address=");
		builder.append(address).append(", email=");
		builder.append(email).append(", phone=");
		builder.append(phone);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Adds this company to each chart's company set so both sides agree; since those are sets, a
	 * second call adds no duplicate.
	 */
	public void updateCompaniesOfCharts() {
		for (Chart c : charts) {
			Set<Company> companies = c.getCompanies();
			companies.add(this);
		}
	}
}
