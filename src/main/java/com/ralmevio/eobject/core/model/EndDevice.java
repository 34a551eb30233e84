package com.ralmevio.eobject.core.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A device reached through a gateway.
 */
@XmlRootElement(name = "endDevice")
@XmlAccessorType(XmlAccessType.FIELD)
public class EndDevice extends AbstractDevice {

	private static final long serialVersionUID = 1L;

	/**
	 * Back-reference, left out of JSON and XML.
	 */
	private transient Gateway gateway;

	@Override
	public boolean isGateway() {
		return false;
	}

	public void setGateway(Gateway gateway) {
		this.gateway = gateway;
	}

}
