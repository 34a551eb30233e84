/*
 * Checks that Gateway.getGatewayDynamicAttributes groups dynamic attributes first by device id,
 * then by group, with each list sorted by name. add builds one attribute whose value is derived
 * from its name, and names joins a list's names with single spaces for compact comparison. The
 * gateway's map covers both itself and its end devices.
 */
package com.ralmevio.eobject.core.model;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DynamicAttributeGroupingTest {

	private static void add(AbstractDevice device, String group, String name) {
		DynamicAttribute attribute = new DynamicAttribute();
		attribute.setGroup(group);
		attribute.setName(name);
		attribute.setValue(name + "-value");
		device.getDynamicAttributes().add(attribute);
	}

	private static String names(List<DynamicAttribute> attributes) {
		StringBuilder names = new StringBuilder();
		for (DynamicAttribute attribute : attributes) {
			names.append(attribute.getName()).append(' ');
		}
		// trim drops the trailing space added after the last name, and an empty list gives "".
		return names.toString().trim();
	}

	@Test
	public void gatewayGroupsItsOwnAndItsDevicesAttributesSortedByName() {
		Gateway gateway = new Gateway();
		gateway.setId("gw");
		add(gateway, "network", "ssid");
		add(gateway, "network", "ip");
		add(gateway, "general", "site");
		// With a null group, the attribute is filed under the null key rather than dropped.
		add(gateway, null, "orphan");
		EndDevice pipette = new EndDevice();
		pipette.setId("p1");
		add(pipette, "pipette", "volume");
		add(pipette, "pipette", "battery");
		gateway.getDevices().add(pipette);

		Map<String, Map<String, List<DynamicAttribute>>> grouped = gateway.getGatewayDynamicAttributes();

		assertEquals(2, grouped.size());
		assertEquals(3, grouped.get("gw").size());
		assertEquals("ip ssid", names(grouped.get("gw").get("network")));
		assertEquals("site", names(grouped.get("gw").get("general")));
		assertEquals("orphan", names(grouped.get("gw").get(null)));
		// Added as volume then battery; sorting by name gives "battery volume".
		assertEquals("battery volume", names(grouped.get("p1").get("pipette")));
		// an end device alone gives only its own entry
		assertEquals(grouped.get("p1"), pipette.getGatewayDynamicAttributes().get("p1"));
	}
}
