/*
 * Polling loop for a PeriodicSubscription, run on a thread created by PeriodicSubscription.start.
 * On each round it asks the device service to run the subscription message. It marks every
 * returned message as an event and sends it through the gateway sender, then sleeps for the
 * period. It ends when stop is called or the subscription expires.
 */
package com.ralmevio.eobject.backend.core.subscription.impl;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.tools.helper.DeviceServiceHelper;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicTask implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(PeriodicTask.class);

	private PeriodicSubscription periodicSubscription;
	private long period;
	/**
	 * Volatile because stop is called from another thread than the one running the loop.
	 */
	private volatile boolean stop = false;

	public PeriodicTask(PeriodicSubscription periodicSubscription,
			long period) {
		this.periodicSubscription = periodicSubscription;
		this.period = period;
	}

	public void stop() {
		stop = true;
	}

	@Override
	public void run() {
		// Both conditions are re-checked only between rounds, so stopping can take up to one
		// period to take effect.
		while (!stop && !periodicSubscription.isStopped()) {
			// The device service and message are looked up from the subscription on every round
			// rather than cached.
			for (DeviceMessage message : DeviceServiceHelper
					.getDeviceService(
							periodicSubscription.getSubscriptionMessage()
									.getDeviceId(),
							periodicSubscription.getSubscriptionMessage()
									.getServiceName()).run(
							periodicSubscription.getSubscriptionMessage())) {
				message.setType(MessageType.EVENT);
				GatewayManager.getInstance().getSenderImpl()
						.sendMessage(message);
			}

			try {
				// An interruption is swallowed, so it just starts the next round early instead of
				// ending the loop.
				Thread.sleep(period);
			} catch (Exception e) {
			}
		}

	}
}
