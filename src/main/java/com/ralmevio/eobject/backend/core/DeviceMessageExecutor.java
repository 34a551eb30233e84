/*
 * Handles one gateway-addressed message on its own thread. It resolves the target DeviceService
 * from the device id and service name, checks that the action exists and that its arguments pass,
 * then runs the action once as a transaction or creates, stops or renews a subscription held by
 * SubscriptionManager. Every outcome, success or failure, is answered through the gateway's
 * sender. Errors are built by MessageHelper.createResponseError with a FATAL level and an
 * HTTP-like code.
 */
package com.ralmevio.eobject.backend.core;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.exception.SubscriptionException;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.services.DeviceService;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.backend.core.tools.builder.SubscriptionBuilder;
import com.ralmevio.eobject.backend.core.tools.helper.DeviceServiceHelper;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to execute the given deviceMessage.
 * all the work done here will be managed in a different Thread.
 */
public final class DeviceMessageExecutor implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceMessageExecutor.class);

	private DeviceMessage deviceMessage;
	
	/**
	 * The parameterized constructor
	 * @param deviceMessage
	 */
	public DeviceMessageExecutor(DeviceMessage deviceMessage) {
		this.deviceMessage = deviceMessage;
	}

	@Override
	public void run() {
		DeviceService service = DeviceServiceHelper.getDeviceService(this.deviceMessage.getDeviceId(),
				this.deviceMessage.getServiceName());

		if (service == null) {
			sendResponseError(this.deviceMessage, MessageLevel.FATAL, 404, "service not found");
			return;
		}
		if (!service.hasAction(this.deviceMessage.getActionName())) {
			sendResponseError(deviceMessage, MessageLevel.FATAL, 404, "action not found");
			return;
		}

		// The message type is passed to the check along with the values. A failing check raises
		// CheckArgumentException, which is answered below as 400 with the exception's text.
		try {
			service.checkActionArgumentsAvailability(deviceMessage.getActionName(), deviceMessage.getType(),
					deviceMessage.getValues());

			switch (deviceMessage.getType()) {
			case REQUEST:
				treatTransaction(deviceMessage, service);
				break;

			case SUBSCRIPTION:
			case UNSUBSCRIPTION:
			case RENEWAL:
				treatSubscription(deviceMessage, service);
				break;

			// Any other message type ends here with 404, so treatSubscription only ever receives
			// SUBSCRIPTION, UNSUBSCRIPTION or RENEWAL.
			default:
				sendResponseError(deviceMessage, MessageLevel.FATAL, 404, "messageType unsupported");
				break;
			}
		} catch (CheckArgumentException ex) {
			sendResponseError(deviceMessage, MessageLevel.FATAL, 400, ex.getMessage());
		}
	}

	/**
	 * This method treats the given message as a transaction and call the given device service.
	 * It send the response message to Api.
	 * @param message
	 * @param service
	 */
	private void treatTransaction(DeviceMessage message, DeviceService service) {
		// Only actions whose subscription type is NO_SUBSCRIPTION run as transactions, and any
		// other action gets 403. service.run may return several responses, and each is sent
		// separately; an empty result sends nothing.
		if (service.getSubscriptionType(message.getActionName()) == SubscriptionType.NO_SUBSCRIPTION) {
			for (DeviceMessage response : service.run(message)) {
				GatewayManager.getInstance().getSenderImpl().sendMessage(response);
			}
		} else {
			sendResponseError(message, MessageLevel.FATAL, 403, "this action does not support transaction");
		}
	}

	/**
	 * This method treats the given message as a subscription and call the given device service.
	 * @param message
	 * @param service
	 */
	private void treatSubscription(DeviceMessage message, DeviceService service) {
		try {
			// Subscriptions are looked up by the request id, so an unsubscribe or renewal must
			// carry the same id as the original subscription. A second SUBSCRIPTION with that id
			// is rejected.
			DeviceSubscription subscription = SubscriptionManager.getInstance().get(message.getRequestId());
			switch (message.getType()) {
			case SUBSCRIPTION:
				if (subscription != null) {
					throw new SubscriptionException("subscription already exists");
				}
				DeviceSubscription newSubscription = SubscriptionBuilder
						.build(service.getSubscriptionType(message.getActionName()), message);
				// The subscription is registered before it is started, so it can already be found
				// by id when it begins running.
				SubscriptionManager.getInstance().add(newSubscription);
				newSubscription.start();
				LOGGER.info("subscription {} added", newSubscription);
				break;

			case UNSUBSCRIPTION:
				if (subscription == null) {
					throw new SubscriptionException("subscription not found");
				}
				subscription.stop();
				SubscriptionManager.getInstance().remove(subscription.getId());
				break;

			case RENEWAL:
				if (subscription == null) {
					throw new SubscriptionException("subscription not found");
				}
				// The renewal message itself is handed to restart, and update then stores the
				// changed subscription back in the manager.
				subscription.restart(message);
				SubscriptionManager.getInstance().update(subscription);
				break;

			default:
				break;
			}
			// Reached only when no SubscriptionException was thrown. The plain response
			// acknowledges the subscribe, unsubscribe or renew.
			GatewayManager.getInstance().getSenderImpl().sendMessage(MessageHelper.createResponse(message));
		} catch (SubscriptionException ex) {
			// A duplicate or missing subscription is reported as 500 with the exception's text,
			// for example "subscription not found".
			sendResponseError(message, MessageLevel.FATAL, 500, ex.getMessage());
		}
	}

	/**
	 * This method creates an error response message and sends it via messageSender object
	 * @param message
	 * @param level
	 * @param code
	 * @param errorMessage
	 */
	private void sendResponseError(DeviceMessage message, MessageLevel level, int code, String errorMessage) {
		DeviceMessage errorResponse = MessageHelper.createResponseError(message, level, code, errorMessage);
		GatewayManager.getInstance().getSenderImpl().sendMessage(errorResponse);
		LOGGER.warn("error occurred : {}", errorResponse);
	}
}
