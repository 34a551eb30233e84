/*
 * Builds a Gateway holding one dynamic attribute, a notification service whose heartbeat action
 * has one subscription, and one end device, then marshals it to XML with JAXB and unmarshals it
 * back. The checks walk the copy that was read along the same path, from service to action to
 * subscription, and then check the end device and the attributes grouped by device and group.
 */
package com.ralmevio.eobject.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralmevio.eobject.core.model.enums.DeviceStatus;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.Test;

/**
 * gateway.xml as the agent reads and writes it (DefaultGatewayManagerImpl).
 */
public class GatewayXmlTest {

	/**
	 * Sets group, name and value on a new DynamicAttribute. The checks at the end find it by
	 * device id, then by group, then by its position in the list.
	 */
	private static DynamicAttribute attribute(String group, String name, String value) {
		DynamicAttribute attribute = new DynamicAttribute();
		attribute.setGroup(group);
		attribute.setName(name);
		attribute.setValue(value);
		return attribute;
	}

	@Test
	public void gatewayRoundTripsThroughXml() throws Exception {
		Gateway gateway = new Gateway();
		gateway.setId("gw-1");
		gateway.setSoftwareName("e-object-agent");
		gateway.setSoftwareVersion("1.0");
		gateway.setStatus(DeviceStatus.ACTIVE);
		gateway.getDynamicAttributes().add(attribute("network", "ssid", "lab"));

		Subscription subscription = new Subscription();
		subscription.setId("sub-1");
		subscription.getActionValues().put("period", "30");
		Action action = new Action();
		action.setName(Action.HEARTBEAT_ACTION_NAME);
		action.getSubscriptions().add(subscription);
		Service service = new Service();
		service.setName(Service.NOTIFICATION_SERVICE_NAME);
		service.setImplementation("com.ralmevio.eobject.backend.core.services.impl.NotificationServiceImpl");
		service.getActions().add(action);
		gateway.getServices().add(service);

		EndDevice endDevice = new EndDevice();
		endDevice.setId("pipette-1");
		endDevice.setModelName("P20");
		endDevice.getDynamicAttributes().add(attribute("pipette", "volume", "20"));
		gateway.getDevices().add(endDevice);

		// A context built from Gateway.class alone reaches the nested Service, Action,
		// Subscription and EndDevice types only through Gateway's own mapping, so the round trip
		// also tests that mapping.
		JAXBContext context = JAXBContext.newInstance(Gateway.class);
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		StringWriter xml = new StringWriter();
		marshaller.marshal(gateway, xml);

		// The same context reads the XML back, so one mapping is tested in both directions.
		Gateway read = (Gateway) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
		assertEquals("gw-1", read.getId());
		assertEquals("1.0", read.getSoftwareVersion());
		assertEquals(DeviceStatus.ACTIVE, read.getStatus());
		// isGateway is true for the Gateway that was read and false for its end device, as checked
		// below.
		assertTrue(read.isGateway());

		Service readService = read.getServices().iterator().next();
		assertEquals(Service.NOTIFICATION_SERVICE_NAME, readService.getName());
		assertEquals(service.getImplementation(), readService.getImplementation());
		Action readAction = readService.getActions().iterator().next();
		assertEquals(Action.HEARTBEAT_ACTION_NAME, readAction.getName());
		Subscription readSubscription = readAction.getSubscriptions().iterator().next();
		assertEquals("sub-1", readSubscription.getId());
		assertEquals("30", readSubscription.getActionValues().get("period"));

		EndDevice readDevice = read.getDevices().iterator().next();
		assertEquals("pipette-1", readDevice.getId());
		assertFalse(readDevice.isGateway());
		// The map is keyed by device id, then group, then holds a list: "gw-1"/"network"/0 has the
		// gateway's ssid value "lab", and "pipette-1"/"pipette"/0 has the end device's volume
		// "20".
		Map<String, Map<String, List<DynamicAttribute>>> attributes = read.getGatewayDynamicAttributes();
		assertEquals("lab", attributes.get("gw-1").get("network").get(0).getValue());
		assertEquals("20", attributes.get("pipette-1").get("pipette").get(0).getValue());
	}

}
