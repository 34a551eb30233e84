/*
 * Base model of a device: descriptive identity fields, network details and three collections of
 * related objects (dynamic attributes, pending attributes and services). Identity for equals and
 * hashCode is the id alone and also depends on the concrete subclass. Dynamic attributes can be
 * read grouped and sorted by group, optionally wrapped under the device id. After the service or
 * dynamic attribute sets are replaced, updateDeviceOfServicesAndDynamicAttributes must be called
 * so each child points back to this device. Subclasses supply only isGateway.
 */
package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.core.model.enums.DeviceStatus;
import com.ralmevio.eobject.device.api.IPaginatedEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * With FIELD access, JAXB binds the fields directly, so the lazy creation in getPendingAttributes
 * does not run during binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractDevice implements EObjectEntity, IPaginatedEntity, Serializable, Comparable<AbstractDevice> {

	public static final String GENERAL_ATTRIBUTE = "general";

	/**
	 * Names of fields and constants that a remote update must leave alone; Arrays.asList gives a
	 * fixed-size list, so add and remove throw UnsupportedOperationException.
	 */
	public static final List<String> FORBIDDEN_GENERAL_ATTRIBUTES_REMOTE_UPDATE = Arrays.asList(
			"serialVersionUID", "GENERAL_ATTRIBUTE", "IMPORT_GATEWAYS_XSD",
			"id", "status", "version");
	
	private static final long serialVersionUID = 1L;

	private String id;
	
	private DeviceStatus status;
	
	
	private String deviceType;
	
	private String friendlyName;
	private String manufacturer;
	private String manufacturerURL;
	private String modelDescription;
	private String modelName;
	private String modelNumber;
	private String udn;

	private String configId;
	
	private Company company;
	
	
	private String firmwareVersion;
	private String firmwareName;

	private String softwareVersion;
	private String softwareName;

	private String uri;
	
	private String macAddress;
	private String ipAddress;
	/**
	 * Boxed, so it can hold null, while getUpc returns a primitive int.
	 */
	private Integer upc;
	
	private String serialNumber;
	
	
	//General attributes
	private Set<DynamicAttribute> dynamicAttributes = new HashSet<DynamicAttribute>();

	/**
	 * Unlike the other collections this starts null and is created on first read by its getter.
	 */
	private Set<PendingAttribute> pendingAttributes;
	
	//Services
	private Set<Service> services = new HashSet<Service>();

	/**
	 * Example: two attributes in group "net" and one in "power" give a map with two keys whose
	 * lists have sizes 2 and 1. A null group becomes a null key, since HashMap allows it.
	 */
	protected Map<String, List<DynamicAttribute>> groupDynamicAttributes() {
		Map<String, List<DynamicAttribute>> result = new HashMap<String, List<DynamicAttribute>>();
		for (DynamicAttribute dynamicAttribute : dynamicAttributes) {
			String group = dynamicAttribute.getGroup();
			// The first attribute seen for a group creates that group's list.
			if (result.get(group) == null) {
				result.put(group, new ArrayList<DynamicAttribute>());
			}
			result.get(group).add(dynamicAttribute);
		}

		// Sorting happens once, after every attribute has been placed, and uses DynamicAttribute's
		// natural ordering.
		for (String group : result.keySet()) {
			Collections.sort(result.get(group));
		}

		return result;
	}

	@Override
	public int compareTo(final AbstractDevice _device) {

		// Every device compares as equal to every other, so a stable sort keeps the input order
		// and a sorted set would hold only one device.
		return 0;
	}

	@Override
	public boolean equals(final Object _it) {

		if (this == _it) {
			return true;
		}

		// Needs the same concrete class and a non-null id on this device, so two devices without
		// an id are equal only when they are the same instance.
		if (_it == null || getClass() != _it.getClass() || id == null || !id.equals(((AbstractDevice) _it).getId())) {
			return false;
		}

		return true;
	}

	public final Company getCompany() {
		return company;
	}

	public final String getConfigId() {
		return configId;
	}


	public final String getDeviceType() {
		return deviceType;
	}

	/**
	 * Returns the live set; changes made through it affect this device.
	 */
	public final Set<DynamicAttribute> getDynamicAttributes() {
		return dynamicAttributes;
	}

	public final String getFirmwareName() {
		return firmwareName;
	}

	public final String getFirmwareVersion() {
		return firmwareVersion;
	}

	public final String getFriendlyName() {
		return friendlyName;
	}

	public Map<String, Map<String, List<DynamicAttribute>>> getGatewayDynamicAttributes() {
		Map<String, Map<String, List<DynamicAttribute>>> result = new HashMap<String, Map<String, List<DynamicAttribute>>>();
		// A single-entry map keyed by this device's id, which may be a null key if no id is set.
		result.put(getId(), groupDynamicAttributes());
		return result;
	}

	@Override
	public final String getId() {
		return id;
	}

	public final String getIpAddress() {
		return ipAddress;
	}

	public final String getMacAddress() {
		return macAddress;
	}

	public final String getManufacturer() {
		return manufacturer;
	}

	/**
	 * @return The url of the device manufacturer's web address.
	 */
	public final String getManufacturerURL() {
		return manufacturerURL;
	}

	/**
	 * @return The description of the manufacturer's model.
	 */
	public final String getModelDescription() {
		return modelDescription;
	}

	/**
	 * @return The name of the manufacturer's model.
	 */
	public final String getModelName() {
		return modelName;
	}
	
	/**
	 * @return The number of the manufacturer's model.
	 */
	public final String getModelNumber() {
		return modelNumber;
	}

	public final Set<PendingAttribute> getPendingAttributes() {
		// Never returns null: after setPendingAttributes(null) the next read creates a fresh empty
		// set.
		if (pendingAttributes == null) {
			pendingAttributes = new HashSet<PendingAttribute>();
		}
		return pendingAttributes;
	}

	/**
	 * @return The manufacturer's serial number for the device.
	 */
	public final String getSerialNumber() {
		return serialNumber;
	}
	
	public final Set<Service> getServices() {
		return services;
	}
	
	public final String getSoftwareName() {
		return softwareName;
	}
	
	public final String getSoftwareVersion() {
		return softwareVersion;
	}
	
	public final DeviceStatus getStatus() {
		return status;
	}
	
	public final String getUdn() {
		return udn;
	}
	
	public final int getUpc() {
		// Unboxing throws NullPointerException if upc was never set.
		return upc;
	}
	
	public final String getUri() {
		return uri;
	}
	
	@Override
	public int hashCode() {

		// A null id hashes to 0, matching equals, which never treats two id-less instances as
		// equal.
		return (id == null) ? 0 : id.hashCode();
	}
	
	/**
	 * Subclasses decide this; the base class has no field behind it.
	 */
	public abstract boolean isGateway();
	
	/********************************************************/
	/********************* Setters *************************/
	/******************************************************/
	
	public final void setCompany(final Company _company) {
		company = _company;
	}
	
	public final void setConfigId(final String _configId) {
		configId = _configId;
	}

	public final void setDeviceType(final String _deviceType) {
		deviceType = _deviceType;
	}
	
	public final void setDynamicAttributes(final Set<DynamicAttribute> _dynamicAttributes) {
		// Replaces the set without touching the children's device links; call
		// updateDeviceOfServicesAndDynamicAttributes afterwards.
		dynamicAttributes = _dynamicAttributes;
	}

	public final void setFirmwareName(final String _firmwareName) {
		firmwareName = _firmwareName;
	}
	
	public final void setFirmwareVersion(final String _firmwareVersion) {
		firmwareVersion = _firmwareVersion;
	}
	
	public final void setFriendlyName(final String _friendlyName) {
		friendlyName = _friendlyName;
	}

	public final void setId(final String _id) {
		id = _id;
	}
	
	public final void setIpAddress(final String _ipAddress) {
		ipAddress = _ipAddress;
	}

	public final void setMacAddress(final String _macAddress) {
		macAddress = _macAddress;
	}
	
	public final void setManufacturer(final String _manufacturer) {
		manufacturer = _manufacturer;
	}



	public final void setManufacturerURL(final String _manufacturerURL) {
		manufacturerURL = _manufacturerURL;
	}

	/**
	 * @param _modelDescription
	 *            The description of the manufacturer's model.
	 */
	public final void setModelDescription(final String _modelDescription) {
		modelDescription = _modelDescription;
	}
	
	
	/**
	 * @param _modelName
	 *            The name of the manufacturer's model.
	 */
	public final void setModelName(final String _modelName) {
		modelName = _modelName;
	}
	
	/**
	 * @param _modelNumber
	 *            The number of the manufacturer's model.
	 */
	public final void setModelNumber(final String _modelNumber) {
		modelNumber = _modelNumber;
	}
	


	public final void setPendingAttributes(final Set<PendingAttribute> _pendingAttributes) {
		// Passing null is allowed, since the getter recreates an empty set.
		pendingAttributes = _pendingAttributes;
	}
	
	/**
	 * @param _serialNumber
	 *            The manufacturer's serial number for the device.
	 */
	public final void setSerialNumber(final String _serialNumber) {
		serialNumber = _serialNumber;
	}
	
	public final void setServices(final Set<Service> _services) {
		// Like setDynamicAttributes, this does not relink the new services to this device.
		services = _services;
	}


	public final void setSoftwareName(final String _softwareName) {
		softwareName = _softwareName;
	}
	
	public final void setSoftwareVersion(final String _softwareVersion) {
		softwareVersion = _softwareVersion;
	}
	

	public final void setStatus(final DeviceStatus _status) {
		status = _status;
	}

	public final void setUdn(final String _udn) {
		udn = _udn;
	}

	public final void setUpc(final int _upc) {
		// The int is autoboxed into the Integer field.
		upc = _upc;
	}


	public final void setUri(final String _uri) {
		uri = _uri;
	}
	
	
	@Override
	public String toString() {
		
		// Lists only the scalar fields and status; company and the three collections are left out.
		StringBuilder _sb = new StringBuilder();
		_sb.append("id=").append(id);
		
		_sb.append(", configId=").append(configId);
		_sb.append(", deviceType=").append(deviceType);
		_sb.append(", friendlyName=").append(friendlyName);
		_sb.append(", manufacturer=").append(manufacturer);
		_sb.append(", manufacturerURL=").append(manufacturerURL);
		_sb.append(", modelDescription=").append(modelDescription);
		_sb.append(", modelName=").append(modelName);
		_sb.append(", modelNumber=").append(modelNumber);
		_sb.append(", serialNumber=").append(serialNumber);
		_sb.append(", udn=").append(udn);
		_sb.append(", upc=").append(upc);
		_sb.append(", firmwareVersion=").append(firmwareVersion);
		_sb.append(", firmwareName=").append(firmwareName);
		_sb.append(", softwareVersion=").append(softwareVersion);
		_sb.append(", softwareName=").append(softwareName);
		_sb.append(", uri=").append(uri);
		_sb.append(", macAddress=").append(macAddress);
		_sb.append(", ipAddress=").append(ipAddress);
		_sb.append(", status=").append(status);
		
		return _sb.toString();
	}

	 /**
	  * Points every service and dynamic attribute at this instance so the links both ways agree
	  * after the sets are filled or replaced.
	  */
	 public void updateDeviceOfServicesAndDynamicAttributes() {
		for (Service service : services) {
			service.setDevice(this);
		}
		
		for (DynamicAttribute dynamicAttribute : dynamicAttributes) {
			dynamicAttribute.setDevice(this);
		}
	 }


}
