package com.ralmevio.eobject.backend.core.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A version of the agent: its number and its installation directory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Version {

	private String number;
	private String path;

	public String getNumber() {
		return number;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "Version [number=" + number + ", path=" + path + "]";
	}

}
