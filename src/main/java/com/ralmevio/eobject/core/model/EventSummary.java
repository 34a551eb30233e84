/*
 * Records the last and next event dates of a subscription, keyed by the subscription's id.
 * subscriptionId is only refreshed by updateEventSummaryId, so that method must run after
 * setSubscription for the two to agree.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.Date;

public class EventSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private String subscriptionId;

	private Subscription subscription;

	private Date lastEvent;

	private Date nextEvent;

	public Date getLastEvent() {
		return lastEvent;
	}

	public Date getNextEvent() {
		return nextEvent;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setLastEvent(Date lastEvent) {
		this.lastEvent = lastEvent;
	}

	public void setNextEvent(Date nextEvent) {
		this.nextEvent = nextEvent;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	/**
	 * Reads the id through the subscription, so a subscription must be set before this is called.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(100);
		builder.append("EventSummary [subscription=");
		builder.append(subscription.getId());
		builder.append(", lastEvent=");
		builder.append(lastEvent);
		builder.append(", nextEvent=");
		builder.append(nextEvent);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * With no subscription the stored id stays as it was rather than being cleared.
	 */
	public void updateEventSummaryId() {
		if (subscription != null) {
			setSubscriptionId(subscription.getId());
		}
	}
}
