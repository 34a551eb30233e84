/*
 * Runs a subscription that polls a device service at a fixed interval. start asks the device
 * service for a period. If the action has none, it turns the subscription message into a fatal
 * error response, sends it through the gateway sender and drops the subscription from
 * SubscriptionManager. Otherwise it hands the subscription to a PeriodicTask on its own thread.
 * That task reads the subscription message and expiry back from this object on each round.
 * Identity for equals and hashCode is the id alone.
 */
package com.ralmevio.eobject.backend.core.subscription.impl;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.backend.core.tools.helper.DeviceServiceHelper;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.Serializable;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicSubscription implements DeviceSubscription, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(PeriodicSubscription.class);

	private String id;
	private DeviceMessage subscriptionMessage;

	/**
	 * Transient, so it is null after deserialization until start runs again; stop checks for that.
	 */
	private transient PeriodicTask periodicTask;

	public void stop() {
		if (periodicTask != null) {
			periodicTask.stop();
		}
	}

	public void start() {
		long period = DeviceServiceHelper.getDeviceService(
				subscriptionMessage.getDeviceId(),
				subscriptionMessage.getServiceName()).getPeriodInMillisecond(
				subscriptionMessage.getActionName(),
				subscriptionMessage.getValues());
		// A period of -1 from the device service means the action cannot be polled.
		if (period == -1) {
			// The failing subscription is dropped before the error is sent.
			SubscriptionManager.getInstance().remove(id);

			// The subscription message itself is reused as the error response, so it is changed in
			// place and stays changed on this object.
			subscriptionMessage.setType(MessageType.RESPONSE);
			subscriptionMessage.setLevel(MessageLevel.FATAL);
			subscriptionMessage.setDate(new Date());
			subscriptionMessage.getValues().put("error_code", "500");
			subscriptionMessage.getValues().put("error_message",
					"action not support periodic subscription");

			GatewayManager.getInstance().getSenderImpl()
					.sendMessage(subscriptionMessage);

			LOGGER.error("an error occurred : {}, period = {}",
					subscriptionMessage, period);
		} else {
			// An already-expired subscription gets no thread, so no empty polling loop is started.
			if (!isStopped()) {
				periodicTask = new PeriodicTask(this, period);
				new Thread(periodicTask).start();
				LOGGER.info("start subscription {} with period = {}ms", id,
						period);
			} else {
				LOGGER.info("subscription {} not started because stopped", id);
			}
		}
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
		LOGGER.info("restart subscription : id={}, restartMessage={}", id,
				restartMessage);
		// The old task is stopped first so two polling threads never run for the same
		// subscription.
		stop();
		setSubscriptionMessage(restartMessage);
		start();
	}

	public boolean isStopped() {
		// Same expiry rule as the event-driven subscription but with no started flag: a positive
		// validity in seconds counted from the message date; zero or negative never expires.
		return subscriptionMessage.getValidityTime() > 0
				&& subscriptionMessage.getDate().getTime()
						+ (subscriptionMessage.getValidityTime() * 1000) < new Date()
						.getTime();
	}

	/**
	 * Only the id is hashed, matching equals, so two subscriptions with the same id collide in
	 * sets and maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PeriodicSubscription other = (PeriodicSubscription) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
