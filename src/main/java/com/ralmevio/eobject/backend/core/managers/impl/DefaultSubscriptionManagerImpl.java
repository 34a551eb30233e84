/*
 * Keeps device subscriptions in an in-memory map keyed by subscription id and mirrors every change
 * into a JSON file in the agent work directory. init first reads that file back through Gson. It
 * then turns each subscription declared on the gateway's service actions into a periodic or
 * event-driven DeviceSubscription, unless one with that id was already loaded. Finally it clears
 * those declarations and saves the gateway. add, update and remove each change the map and then
 * rewrite the whole file, and the id queries return snapshot lists.
 */
package com.ralmevio.eobject.backend.core.managers.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralmevio.eobject.backend.core.launch.params.LaunchAgentParams;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.backend.core.subscription.impl.EventDrivenSubscription;
import com.ralmevio.eobject.backend.core.subscription.impl.PeriodicSubscription;
import com.ralmevio.eobject.backend.core.tools.GatewaySubscriptionAdapter;
import com.ralmevio.eobject.backend.core.tools.SubscriptionWrapper;
import com.ralmevio.eobject.backend.core.tools.helper.FileHelper;
import com.ralmevio.eobject.core.model.Action;
import com.ralmevio.eobject.core.model.Service;
import com.ralmevio.eobject.core.model.Subscription;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link SubscriptionManager}.
 */
public final class DefaultSubscriptionManagerImpl extends SubscriptionManager {

	/*
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSubscriptionManagerImpl.class);

	/*
	 * Name of file to store subscriptions.
	 */
	private static final String SUBSCRIPTIONS_FILE = "subscriptions.json";

	/**
	 * Subscriptions map.
	 */
	private Map<String, DeviceSubscription> subscriptions = new HashMap<String, DeviceSubscription>();

	@Override
	public void init() {
		// The path is the work directory string joined directly to the file name, so the work
		// directory value must carry its own trailing separator.
		LOGGER.info("load subscriptions from file : {}", LaunchAgentParams.getWorkDirectory() + SUBSCRIPTIONS_FILE);

		File file = new File(LaunchAgentParams.getWorkDirectory() + SUBSCRIPTIONS_FILE);

		// With no file the map stays empty, and every subscription declared on the gateway is
		// treated as new below.
		if (file.exists()) {
			try {
				GsonBuilder gsonBuilder = new GsonBuilder();
				// Same adapter and date pattern as storeSubscriptions, so a file written there
				// reads back here.
				gsonBuilder.registerTypeAdapter(DeviceSubscription.class, new GatewaySubscriptionAdapter());
				gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				Gson gson = gsonBuilder.create();

				try {
					SubscriptionWrapper subscriptionWrapper = gson.fromJson(FileHelper.getContentOfFile(file.getAbsolutePath()), SubscriptionWrapper.class);
					for (DeviceSubscription subscription : subscriptionWrapper.getSubscriptions()) {
						// Entries are keyed by their id; if the file holds the same id twice, the
						// later entry wins.
						subscriptions.put(subscription.getId(), subscription);
					}
				} catch (IOException e) {
					// A read failure leaves the map empty, because entries are only put after the
					// whole file has been parsed.
					LOGGER.warn("an IOException was thrown", e);
				}
			} catch (Throwable e) {
				// Any other failure, such as malformed JSON, is only logged, and init goes on to
				// create the declared subscriptions.
				LOGGER.error("following exception was thrown", e);
			}

		}

		// add the @AutoStart Subscription if not in subscription list
		// and remove them from configuration after saving it

		// go through services of gateway
		for (Service service : GatewayManager.getInstance().getGateway().getServices()) {
			// go through actions
			for (Action action : service.getActions()) {
				// get subscriptions for action
				for (Subscription subscription : action.getSubscriptions()) {
					// if subscription doesn't exists already
					if (subscriptions.get(subscription.getId()) == null) {
						// Copies the declared values into a new map, so later changes to the
						// gateway model's map do not reach the subscription message.
						Map<String, String> actionValues = new HashMap<String, String>();
						for (Entry<String, String> values : subscription.getActionValues().entrySet()) {
							actionValues.put(values.getKey(), values.getValue());
						}

						DeviceSubscription deviceSubscription = null;
						String serviceName = service.getName();

						// The service implementation chooses the subscription type for each action
						// name; only the two listed types produce an object here.
						switch (GatewayManager.getInstance().getServiceImpl(serviceName).getSubscriptionType(action.getName())) {
						case PERIODIC_SUBSCRIPTION:
							deviceSubscription = new PeriodicSubscription();
							break;
						case EVENT_DRIVEN_SUBSCRIPTION:
							deviceSubscription = new EventDrivenSubscription();
							break;
						}

						// create the subscription message for subscription
						DeviceMessage subscriptionMessage = new DeviceMessage();
						// These subscriptions belong to the gateway itself, so the gateway id is
						// used as the device id.
						subscriptionMessage.setDeviceId(GatewayManager.getInstance().getGateway().getId());
						subscriptionMessage.setServiceName(service.getName());
						subscriptionMessage.setActionName(action.getName());
						subscriptionMessage.setDate(new Date());
						// The declaration id becomes the request id and, through the line below,
						// the map key. A subscription persisted on an earlier start is therefore
						// found by the null check above and skipped.
						subscriptionMessage.setRequestId(subscription.getId());
						subscriptionMessage.setType(MessageType.SUBSCRIPTION);
						subscriptionMessage.setLevel(MessageLevel.INFO);
						subscriptionMessage.setValidityTime(-1);
						subscriptionMessage.setValues(actionValues);

						deviceSubscription.setSubscriptionMessage(subscriptionMessage);
						deviceSubscription.setId(subscriptionMessage.getRequestId());

						// add subscription
						this.add(deviceSubscription);

					}
				}
				// Declarations are cleared whether or not they were new. After saveGateway they
				// exist only in the subscriptions file, so a declaration is turned into a
				// subscription at most once.
				action.getSubscriptions().clear();
			}
		}

		// save gateway object to remove subscription
		GatewayManager.getInstance().saveGateway();
	}

	@Override
	public synchronized Collection<String> getSubscriptionIds() {
		// Returns a copy, so callers can iterate while other threads add or remove subscriptions.
		return new ArrayList<String>(subscriptions.keySet());
	}

	@Override
	public synchronized Collection<String> getPeriodicSubscriptionIds() {
		List<String> list = new ArrayList<String>();
		// Filters on the runtime class of each stored value; a subscription of any other class
		// appears in neither typed list. The nested call re-enters the same lock, which Java
		// allows.
		for (String subscriptionId : this.getSubscriptionIds()) {
			if (subscriptions.get(subscriptionId) instanceof PeriodicSubscription) {
				list.add(subscriptionId);
			}
		}
		return list;
	}

	@Override
	public synchronized Collection<String> getEventDrivenSubscriptionIds() {
		List<String> list = new ArrayList<String>();
		for (String subscriptionId : this.getSubscriptionIds()) {
			if (subscriptions.get(subscriptionId) instanceof EventDrivenSubscription) {
				list.add(subscriptionId);
			}
		}
		return list;
	}

	@Override
	public DeviceSubscription get(String senderId) {
		// Returns null for an unknown id; init here and the end-device startup use that null as a
		// "not yet known" test.
		return subscriptions.get(senderId);
	}

	@Override
	public synchronized boolean add(DeviceSubscription subscription) {
		// put replaces any entry with the same id, so add and update behave identically here.
		subscriptions.put(subscription.getId(), subscription);

		// store in file
		try {
			storeSubscriptions();
		} catch (IOException e) {
			// A failed write is only logged and true is still returned, so the map and the file
			// can differ until the next successful write.
			LOGGER.warn("following exception was thrown", e);
		}
		return true;
	}

	@Override
	public synchronized boolean update(DeviceSubscription subscription) {
		subscriptions.put(subscription.getId(), subscription);

		// store in file
		try {
			storeSubscriptions();
		} catch (IOException e) {
			LOGGER.warn("following exception was thrown", e);
		}
		return true;
	}

	@Override
	public synchronized boolean remove(String subscriptionId) {
		// Removing an unknown id changes nothing in the map, but the file is still rewritten.
		subscriptions.remove(subscriptionId);

		// store in file
		try {
			storeSubscriptions();
		} catch (IOException e) {
			LOGGER.warn("following exception was thrown", e);
		}
		return true;
	}

	/**
	 * Save subscription map in a file.
	 *
	 * @throws IOException
	 *             Thrown when there is an issue when writing file
	 */
	private void storeSubscriptions() throws IOException {
		// The wrapper receives every current subscription, so each store rewrites the whole file
		// rather than appending. Entry order follows HashMap iteration.
		SubscriptionWrapper subscriptionWrapper = new SubscriptionWrapper();

		subscriptionWrapper.getSubscriptions().addAll(subscriptions.values());

		String pathname = LaunchAgentParams.getWorkDirectory() + SUBSCRIPTIONS_FILE;

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(DeviceSubscription.class, new GatewaySubscriptionAdapter());
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		Gson gson = gsonBuilder.create();

		FileHelper.writeContentInFile(pathname, gson.toJson(subscriptionWrapper, SubscriptionWrapper.class));
	}
}
