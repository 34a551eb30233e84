/*
 * Holds the subscriptions as one list, so they can be written to and read from a single JSON
 * document.
 */
package com.ralmevio.eobject.backend.core.tools;

import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of workDir/subscriptions.json.
 */
public class SubscriptionWrapper {

	/**
	 * Starts empty and has no setter.
	 */
	private List<DeviceSubscription> subscriptions = new ArrayList<DeviceSubscription>();

	/**
	 * Returns the live list, so callers fill it in place.
	 */
	public List<DeviceSubscription> getSubscriptions() {
		return subscriptions;
	}

}
