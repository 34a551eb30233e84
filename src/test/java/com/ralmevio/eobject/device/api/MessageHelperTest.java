package com.ralmevio.eobject.device.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonParseException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class MessageHelperTest {

	private static DeviceMessage request() {
		DeviceMessage request = new DeviceMessage();
		request.setType(MessageType.REQUEST);
		request.setRequestId("req-1");
		request.setDeviceId("gw-1");
		request.setServiceName("configuration");
		request.setActionName("getConfiguration");
		request.setLevel(MessageLevel.INFO);
		request.setValidityTime(30);
		request.setDate(new Date(1700000000123L));
		request.getValues().put("propertyName", "broker.url");
		return request;
	}

	@Test
	public void responseCopiesTheRequestIdentity() {
		DeviceMessage response = MessageHelper.createResponse(request());
		assertEquals(MessageType.RESPONSE, response.getType());
		assertEquals("req-1", response.getRequestId());
		assertEquals("gw-1", response.getDeviceId());
		assertEquals("configuration", response.getServiceName());
		assertEquals("getConfiguration", response.getActionName());
		assertEquals(MessageLevel.INFO, response.getLevel());
		assertEquals(30, response.getValidityTime());
		assertNotNull(response.getDate());
		assertNotNull(response.getSendingDate());
		assertTrue(response.getValues().isEmpty());
	}

	@Test
	public void errorResponseCarriesLevelCodeAndMessage() {
		DeviceMessage error = MessageHelper.createResponseError(request(), MessageLevel.FATAL, 404, "service not found");
		assertEquals(MessageType.RESPONSE, error.getType());
		assertEquals(MessageLevel.FATAL, error.getLevel());
		assertEquals("404", error.getValues().get("error_code"));
		assertEquals("service not found", error.getValues().get("error_message"));
	}

	@Test
	public void jsonRoundTrip() {
		String json = MessageHelper.toJson(request());
		assertTrue(json, json.contains("\"requestId\":\"req-1\""));
		assertTrue(json, json.contains("\"type\":\"REQUEST\""));
		DeviceMessage read = MessageHelper.fromJson(json);
		assertEquals(request().getDate(), read.getDate());
		assertEquals("broker.url", read.getValues().get("propertyName"));
		assertEquals(1, read.getCurrentStep());
		assertEquals(1, read.getNumberOfSteps());
		// the server's dates carry their zone offset
		assertEquals(1710496800000L, MessageHelper.fromJson("{\"date\":\"2024-03-15T10:00:00.000+0000\"}").getDate().getTime());

		List<DeviceMessage> list = MessageHelper.listFromJson("[" + json + "," + json + "]");
		assertEquals(2, list.size());
		assertEquals("gw-1", list.get(1).getDeviceId());
	}

	@Test
	public void badDateIsAJsonParseException() {
		try {
			MessageHelper.fromJson("{\"date\":\"15/03/2024\"}");
			fail("date accepted");
		} catch (JsonParseException e) {
			// expected
		}
	}

	@Test
	public void xmlRoundTripKeepsValuesAndDates() throws Exception {
		DeviceMessage request = request();
		request.getValues().put("error_code", "500");
		JAXBContext context = JAXBContext.newInstance(DeviceMessage.class);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(request, xml);
		assertTrue(xml.toString(), xml.toString().contains("error_code=\"500\""));

		DeviceMessage read = (DeviceMessage) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
		assertEquals(request.getDate(), read.getDate());
		assertEquals(request.getValues(), read.getValues());
		assertEquals(MessageType.REQUEST, read.getType());
		assertEquals("req-1", read.getRequestId());
	}
}
