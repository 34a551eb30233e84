/*
 * One name/value pair bound by JAXB through its fields. It has only getters, so it is read-only in
 * code.
 */
package com.ralmevio.eobject.backend.core.webservice.storage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One name/value pair of a {@link DataSet}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Data {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
