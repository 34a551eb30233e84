/*
 * Prints the JSON for one periodic and one event-driven subscription held in a
 * SubscriptionWrapper. It uses a Gson instance with GatewaySubscriptionAdapter registered for
 * DeviceSubscription and a fixed date pattern. Nothing is started, so no device service is called.
 */
package com.ralmevio.eobject.backend.core.subscription.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.backend.core.tools.GatewaySubscriptionAdapter;
import com.ralmevio.eobject.backend.core.tools.SubscriptionWrapper;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.util.Date;

public class Test {
	public static void main(String[] args) {
		DeviceSubscription periodicSubscription = new PeriodicSubscription();
		DeviceMessage pms = new DeviceMessage();
		pms.setDeviceId("gtw");
		pms.setServiceName("serviceName");
		pms.setActionName("actionName");
		pms.setDate(new Date());
		pms.setRequestId("psubid");
		pms.setType(MessageType.SUBSCRIPTION);
		pms.setLevel(MessageLevel.INFO);
		// A validity of -1 means isStopped never reports the subscription as expired.
		pms.setValidityTime(-1);
		pms.getValues().put("val", "OK");
		periodicSubscription.setSubscriptionMessage(pms);
		// The request id doubles as the subscription id, which is what PeriodicSubscription
		// equality uses.
		periodicSubscription.setId(pms.getRequestId());

		DeviceSubscription eventSubscription = new EventDrivenSubscription();
		DeviceMessage ems = new DeviceMessage();
		ems.setDeviceId("gtw");
		ems.setServiceName("serviceName");
		ems.setActionName("actionName");
		ems.setDate(new Date());
		ems.setRequestId("esubid");
		ems.setType(MessageType.SUBSCRIPTION);
		ems.setLevel(MessageLevel.INFO);
		ems.setValidityTime(-1);
		ems.getValues().put("vall", "OKK");
		eventSubscription.setSubscriptionMessage(ems);
		eventSubscription.setId(ems.getRequestId());

		SubscriptionWrapper subscriptionWrapper = new SubscriptionWrapper();
		subscriptionWrapper.getSubscriptions().add(periodicSubscription);
		subscriptionWrapper.getSubscriptions().add(eventSubscription);

		GsonBuilder gsonBuilder = new GsonBuilder();
		// Registered on the interface type, so each list entry typed as DeviceSubscription is
		// written as a type name plus properties, letting the concrete class be rebuilt on
		// reading.
		gsonBuilder.registerTypeAdapter(DeviceSubscription.class,
				new GatewaySubscriptionAdapter());
		// Dates are written with milliseconds and a numeric zone offset, for example
		// 2020-01-31T14:05:09.123+0100.
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		Gson gson = gsonBuilder.create();
		String json = gson.toJson(subscriptionWrapper,
				SubscriptionWrapper.class);
		System.out.println(json);
	}
}
