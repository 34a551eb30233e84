/*
 * Models a subscription with no timer of its own. start and stop only flip a flag, and the flag
 * matters only to the expiry test in isStopped. restart swaps in a new subscription message and
 * marks the subscription started again.
 */
package com.ralmevio.eobject.backend.core.subscription.impl;

import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.device.api.DeviceMessage;

import java.io.Serializable;
import java.util.Date;

public class EventDrivenSubscription implements DeviceSubscription,
		Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private DeviceMessage subscriptionMessage;
	/**
	 * While true, isStopped returns false whatever the message dates say; it is serialized with
	 * the rest of the object.
	 */
	private boolean started = false;

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSubscriptionMessage(DeviceMessage subscriptionMessage) {
		this.subscriptionMessage = subscriptionMessage;
	}

	public DeviceMessage getSubscriptionMessage() {
		return subscriptionMessage;
	}

	public void restart(DeviceMessage restartMessage) {
		setSubscriptionMessage(restartMessage);
		start();
	}

	public boolean isStopped() {
		// Stopped only when not started, the validity time is positive and the message date plus
		// validity seconds has passed; for example a date of 10:00:00 with validity 60 counts as
		// stopped from 10:01:00 on, and a validity of 0 or -1 never expires.
		return !started && subscriptionMessage.getValidityTime() > 0
				&& subscriptionMessage.getDate().getTime()
						+ (subscriptionMessage.getValidityTime() * 1000) < new Date()
						.getTime();
	}
}
