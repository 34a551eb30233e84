package com.ralmevio.eobject.backend.core.subscription;

import com.ralmevio.eobject.device.api.DeviceMessage;

/**
 * A subscription to a device action, keyed by the requestId of its subscription message.
 */
public interface DeviceSubscription {

	void start();

	void stop();

	String getId();

	void setId(String id);

	DeviceMessage getSubscriptionMessage();

	void setSubscriptionMessage(DeviceMessage subscriptionMessage);

	void restart(DeviceMessage restartMessage);

	boolean isStopped();

}
