package com.ralmevio.eobject.backend.core.subscription;

/**
 * How an action may be subscribed to: not at all, polled every period, or on events.
 */
public enum SubscriptionType {

	NO_SUBSCRIPTION,
	PERIODIC_SUBSCRIPTION,
	EVENT_DRIVEN_SUBSCRIPTION

}
