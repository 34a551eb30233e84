/*
 * A device that owns end devices, SIMs and memberships in device collections, bound to XML through
 * its fields under the root element gateway. updateGatewayOfDevices sets the back-references on
 * all of these and adds the gateway to its collections; beforeRemovingGateway undoes the
 * collection and SIM links before removal. getGatewayDynamicAttributes gathers grouped dynamic
 * attributes for the gateway and each of its end devices into one map keyed by device id.
 */
package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.core.model.enums.CommunicationType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "gateway")
@XmlAccessorType(XmlAccessType.FIELD)
public class Gateway extends AbstractDevice {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(Gateway.class);

	public static final String IMPORT_GATEWAYS_XSD = "importGateways.xsd";

	/**
	 * Boxed so it can be absent, but getCommunicationTimeOut unboxes it and throws
	 * NullPointerException while it is null.
	 */
	private Long communicationTimeOut;

	private CommunicationType communicationType;

	private String imei;

	private String epsg;

	private Set<EndDevice> devices = new HashSet<>();

	private Set<SIM> sims = new HashSet<>();

	private Set<DeviceCollection> deviceCollections = new HashSet<>();

	/**
	 * Removes this gateway from each collection before clearing its own set, then clears the
	 * gateway of each SIM; the sims set itself and the end devices are left as they are.
	 */
	public void beforeRemovingGateway() {
		for (DeviceCollection deviceCollection : deviceCollections) {
			Set<Gateway> gw = deviceCollection.getGateways();
			gw.remove(this);
		}
		deviceCollections.clear();

		for (SIM sim : sims) {
			sim.setGateway(null);
		}
	}

	public long getCommunicationTimeOut() {
		return communicationTimeOut;
	}

	public CommunicationType getCommunicationType() {
		return communicationType;
	}

	public Set<DeviceCollection> getDeviceCollections() {
		return deviceCollections;
	}

	public Set<EndDevice> getDevices() {
		return devices;
	}

	public String getEpsg() {
		return epsg;
	}

	@Override
	public Map<String, Map<String, List<DynamicAttribute>>> getGatewayDynamicAttributes() {
		Map<String, Map<String, List<DynamicAttribute>>> attributeMap = new HashMap<>();

		attributeMap.put(getId(), groupDynamicAttributes());

		for (EndDevice endDevice : this.getDevices()) {
			attributeMap.put(endDevice.getId(), endDevice.groupDynamicAttributes());
		}

		return attributeMap;
	}

	public String getImei() {
		return imei;
	}

	public Set<SIM> getSims() {
		return sims;
	}

	@Override
	public boolean isGateway() {
		return true;
	}

	public void setCommunicationTimeOut(long communicationTimeOut) {
		this.communicationTimeOut = communicationTimeOut;
	}

	public void setCommunicationType(CommunicationType communicationType) {
		this.communicationType = communicationType;
	}

	public void setDeviceCollections(Set<DeviceCollection> deviceCollections) {
		this.deviceCollections = deviceCollections;
	}

	public void setDevices(Set<EndDevice> devices) {
		this.devices = devices;
	}

	public void setEpsg(String epsg) {
		this.epsg = epsg;

	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setSims(Set<SIM> sims) {
		this.sims = sims;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Gateway [communicationType=");
		builder.append(communicationType).append(", communicationTimeOut=");
		builder.append(communicationTimeOut).append(", imei=");
		builder.append(imei).append(", epsg=").append(epsg).append(", ");
		builder.append(super.toString());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Each end device receives this gateway and this gateway's current company; collection sets
	 * ignore a repeated add, so a second call adds nothing new.
	 */
	public void updateGatewayOfDevices() {
		for (EndDevice device : devices) {
			device.setGateway(this);
			device.setCompany(getCompany());
		}

		for (DeviceCollection deviceCollection : deviceCollections) {
			Set<Gateway> gw = deviceCollection.getGateways();
			gw.add(this);
		}

		for (SIM sim : sims) {
			sim.setGateway(this);
		}
	}
}
