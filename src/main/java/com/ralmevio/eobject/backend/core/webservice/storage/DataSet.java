/*
 * The dataSet root element. Each of its data children binds straight into the list, with no
 * wrapper element between them.
 */
package com.ralmevio.eobject.backend.core.webservice.storage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /{deviceId}/{serviceName}/{actionName}: the values of an event.
 */
@XmlRootElement(name = "dataSet")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSet {

	/**
	 * The element name is data while the field is datas. The list starts empty and is returned
	 * live.
	 */
	@XmlElement(name = "data")
	private List<Data> datas = new ArrayList<Data>();

	public List<Data> getDatas() {
		return datas;
	}

}
