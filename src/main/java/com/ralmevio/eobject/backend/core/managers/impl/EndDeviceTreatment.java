package com.ralmevio.eobject.backend.core.managers.impl;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.services.EndDeviceService;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.backend.core.subscription.impl.EventDrivenSubscription;
import com.ralmevio.eobject.backend.core.subscription.impl.PeriodicSubscription;
import com.ralmevio.eobject.core.model.Action;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.core.model.Service;
import com.ralmevio.eobject.core.model.Subscription;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class holding an end device and loading its services.
 */
public class EndDeviceTreatment {

	private static final Logger LOGGER = LoggerFactory.getLogger(EndDeviceTreatment.class);

	/**
	 * Services implementation (each key of the map is the service name).
	 */
	private Map<String, EndDeviceService> servicesImpl = new HashMap<String, EndDeviceService>();

	/**
	 * End device associated to the treatment.
	 */
	private EndDevice endDevice;

	/**
	 * Constructor: create a treatment with the associated end device, and load its services implementation.
	 *
	 * @param endDevice
	 *            The {@link EndDevice} associated to the treatment.
	 */
	public EndDeviceTreatment(EndDevice endDevice) {
		this.endDevice = endDevice;

		// loads services implementation
		for (Service service : endDevice.getServices()) {
			try {
				LOGGER.info("load of service : name={}, implName={}", service.getName(), service.getImplementation());

				servicesImpl.put(service.getName(), (EndDeviceService) Thread.currentThread().getContextClassLoader().loadClass(service.getImplementation()).newInstance());
			} catch (Throwable e) {
				LOGGER.error("an error occurred", e);
			}
		}
	}

	/**
	 * Initialize subscription defined as @AutoStart
	 */
	public void initAutoStartSubscriptions() {
		// go through services of end device
		for (Service service : endDevice.getServices()) {
			// skip services whose implementation could not be loaded
			if (servicesImpl.get(service.getName()) == null) {
				LOGGER.warn("no implementation loaded for service {}, subscriptions not started", service.getName());
				continue;
			}
			// go through actions
			for (Action action : service.getActions()) {
				// get subscriptions for action
				for (Subscription subscription : action.getSubscriptions()) {
					// if subscription doesn't exists already
					if (SubscriptionManager.getInstance().get(subscription.getId()) == null) {
						Map<String, String> actionValues = new HashMap<String, String>();
						for (Entry<String, String> values : subscription.getActionValues().entrySet()) {
							actionValues.put(values.getKey(), values.getValue());
						}

						DeviceSubscription deviceSubscription = null;
						EndDeviceService endDeviceService = servicesImpl.get(service.getName());
						switch (endDeviceService.getSubscriptionType(action.getName())) {
						case PERIODIC_SUBSCRIPTION:
							deviceSubscription = new PeriodicSubscription();
							break;
						case EVENT_DRIVEN_SUBSCRIPTION:
							deviceSubscription = new EventDrivenSubscription();
							break;
						}

						// create the subscription message for subscription
						DeviceMessage subscriptionMessage = new DeviceMessage();
						subscriptionMessage.setDeviceId(endDevice.getId());
						subscriptionMessage.setServiceName(service.getName());
						subscriptionMessage.setActionName(action.getName());
						subscriptionMessage.setDate(new Date());
						subscriptionMessage.setRequestId(subscription.getId());
						subscriptionMessage.setType(MessageType.SUBSCRIPTION);
						subscriptionMessage.setLevel(MessageLevel.INFO);
						subscriptionMessage.setValidityTime(-1);
						subscriptionMessage.setValues(actionValues);

						LOGGER.debug("creating subscription with message {}", subscriptionMessage);

						deviceSubscription.setSubscriptionMessage(subscriptionMessage);
						deviceSubscription.setId(subscriptionMessage.getRequestId());

						// add subscription
						SubscriptionManager.getInstance().add(deviceSubscription);

						// start subscription
						deviceSubscription.start();
					}
				}
				action.getSubscriptions().clear();
			}
		}

		// save gateway object to remove subscription
		GatewayManager.getInstance().saveGateway();
	}

	/**
	 * Returns the end device.
	 *
	 * @return The {@link EndDevice} associated to the treatment.
	 */
	public EndDevice getEndDevice() {
		return endDevice;
	}

	/**
	 * Returns the services implementation with associated name.
	 *
	 * @return A map with key: service name, and value: associated implementation.
	 */
	public Map<String, EndDeviceService> getServicesImpl() {
		return servicesImpl;
	}
}
