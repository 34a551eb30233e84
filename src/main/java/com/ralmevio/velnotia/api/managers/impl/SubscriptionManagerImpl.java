/*
 * Turns the subscriptions declared in the gateway model into runtime DeviceSubscription objects.
 * init walks every service, action and subscription of the gateway held by GatewayManager. It asks
 * the service's implementation which subscription class the action uses, attaches a SUBSCRIPTION
 * DeviceMessage to it and adds it. It then empties each action's list in the model. GatewayManager
 * must therefore be initialised first, with both the gateway and its service implementations
 * loaded. The periodic and event-driven listings split the stored ids by the runtime class of each
 * entry.
 */
package com.ralmevio.velnotia.api.managers.impl;

import android.util.Log;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.backend.core.subscription.impl.EventDrivenSubscription;
import com.ralmevio.eobject.backend.core.subscription.impl.PeriodicSubscription;
import com.ralmevio.eobject.core.model.Action;
import com.ralmevio.eobject.core.model.Service;
import com.ralmevio.eobject.core.model.Subscription;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps device subscriptions in memory, keyed by id. add, update, remove and the periodic and
 * event-driven id listings are synchronized; get and getSubscriptionIds are not.
 */
public final class SubscriptionManagerImpl extends SubscriptionManager {
	
	private static final String TAG = "@@"+SubscriptionManagerImpl.class.getSimpleName();

	/**
	 * Keyed by subscription id, which init sets to the model subscription's id.
	 */
	private Map<String, DeviceSubscription> subscriptions = new HashMap<>();

	@Override
	public void init() {

		for (Service service : GatewayManager.getInstance().getGateway().getServices()) {

			for (Action action : service.getActions()) {

				for (Subscription subscription : action.getSubscriptions()) {
					// An id that is already stored is skipped, so when two actions declare the
					// same id the first one kept wins.
					if (subscriptions.get(subscription.getId()) == null) {
						// The action values are copied into a new map, so later changes to the
						// model's map do not reach the message.
						Map<String, String> actionValues = new HashMap<>();
						for (Map.Entry<String, String> entry : subscription.getActionValues().entrySet()) {
							actionValues.put(entry.getKey(), entry.getValue());
						}
						DeviceSubscription deviceSubscription = null;
						GatewayManager.getInstance().getServiceImpl(service.getName()).getSubscriptionType(action.getName());
						// Any type other than the two cases leaves deviceSubscription null, and
						// setSubscriptionMessage below then throws NullPointerException.
						switch (GatewayManager.getInstance().getServiceImpl(service.getName()).getSubscriptionType(action.getName())) {
							case PERIODIC_SUBSCRIPTION:
								deviceSubscription = new PeriodicSubscription();
								break;
							case EVENT_DRIVEN_SUBSCRIPTION:
								deviceSubscription = new EventDrivenSubscription();
								break;
							default:
								break;
						}
						DeviceMessage subscriptionMessage = new DeviceMessage();
						// The message's device id is the gateway's own id.
						subscriptionMessage.setDeviceId(GatewayManager.getInstance().getGateway().getId());
						subscriptionMessage.setServiceName(service.getName());
						subscriptionMessage.setActionName(action.getName());
						subscriptionMessage.setDate(new Date());
						subscriptionMessage.setRequestId(subscription.getId());
						subscriptionMessage.setType(MessageType.SUBSCRIPTION);
						subscriptionMessage.setLevel(MessageLevel.INFO);
						subscriptionMessage.setValidityTime(-1);
						subscriptionMessage.setValues(actionValues);
						deviceSubscription.setSubscriptionMessage(subscriptionMessage);
						// Taking the id from the request id keeps the map key equal to the id the
						// message carries.
						deviceSubscription.setId(subscriptionMessage.getRequestId());
						add(deviceSubscription);
					}
				}
				// Runs after the inner loop, so iteration is done; an action listing ids "a" and
				// "b" adds both and is left with none, and a second init finds nothing there.
				action.getSubscriptions().clear();
			}
		}
	}

	@Override
	public Collection<String> getSubscriptionIds() {
		// Returns the map's live key set, without locking; the two synchronized listings iterate
		// it while holding the lock.
		return subscriptions.keySet();
	}

	@Override
	public synchronized Collection<String> getPeriodicSubscriptionIds() {
       Log.i(TAG, "getPeriodicSubscriptionIds");
		List<String> periodicSubscriptionIds = new ArrayList<>();

		for (String subscriptionId : getSubscriptionIds()) {
			// An entry of neither class appears in neither listing, so {s1: periodic, s2:
			// event-driven} gives ["s1"] here and ["s2"] below, in the map's iteration order.
			if (subscriptions.get(subscriptionId) instanceof PeriodicSubscription) {
				periodicSubscriptionIds.add(subscriptionId);
			}
		}
		return periodicSubscriptionIds;
	}

	@Override
	public synchronized Collection<String> getEventDrivenSubscriptionIds() {
        Log.i(TAG, "getEventDrivenSubscriptionIds");
		List<String> eventDrivenSubscriptionIds = new ArrayList<>();

		for (String subscriptionId : getSubscriptionIds()) {
			if (subscriptions.get(subscriptionId) instanceof EventDrivenSubscription) {
				eventDrivenSubscriptionIds.add(subscriptionId);
			}
		}
		return eventDrivenSubscriptionIds;
	}

	@Override
	public DeviceSubscription get(String subscriptionId) {
		return subscriptions.get(subscriptionId);
	}

	@Override
	public synchronized boolean add(DeviceSubscription deviceSubscription) {
        Log.i(TAG, "add subscription:" + deviceSubscription);
		// Replaces any stored subscription with the same id, so add and update act the same way.
		subscriptions.put(deviceSubscription.getId(), deviceSubscription);
		try {
			// An IOException here is only logged as a warning: the in-memory change stays and true
			// is still returned.
			storeSubscriptions();
		} catch (IOException e) {
            Log.w(TAG, "following exception was thrown" + e);
		}
		return true;
	}

	@Override
	public synchronized boolean update(DeviceSubscription deviceSubscription) {
        Log.i(TAG, "update subscription:" + deviceSubscription);
		subscriptions.put(deviceSubscription.getId(), deviceSubscription);
		try {
			storeSubscriptions();
		} catch (IOException e) {
            Log.w(TAG, "following exception was thrown" + e);
		}
		return true;
	}

	@Override
	public synchronized boolean remove(String subscriptionId) {
        Log.i(TAG, "remove subscription id:" + subscriptionId);
		// Removing an unknown id changes nothing and still returns true.
		subscriptions.remove(subscriptionId);
		try {
			storeSubscriptions();
		} catch (IOException e) {
            Log.w(TAG, "following exception was thrown" + e);
		}
		return true;
	}

	private void storeSubscriptions() throws IOException {

	}

}
