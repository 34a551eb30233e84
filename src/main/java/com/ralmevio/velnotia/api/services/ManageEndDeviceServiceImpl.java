/*
 * Handles the gateway's deleteEndDevice action, which answers whether a given end device may be
 * removed. checkActionArgumentsAvailability makes sure a request carries endDeviceId, and run then
 * passes it to deleteEndDevice. That method refuses while the device is still listed among the
 * gateway's devices and otherwise echoes the request values back in a success response.
 */
package com.ralmevio.velnotia.api.services;

import android.util.Log;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.core.model.Gateway;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ManageEndDeviceServiceImpl implements GatewayService {

	private static final String TAG = ManageEndDeviceServiceImpl.class.getSimpleName();

	private static final String DELETE_END_DEVICE_ACTION = "deleteEndDevice";

	@Override
	public SubscriptionType getSubscriptionType(String action) {

		// No action of this service can be subscribed to, so the period below is always -1.
		return SubscriptionType.NO_SUBSCRIPTION;

	}

	@Override
	public long getPeriodInMillisecond(String action, Map<String, String> subscriptionArguments) {

		return -1;

	}

	@Override
	public void checkActionArgumentsAvailability(String action, MessageType messageType, Map<String, String> arguments)
			throws CheckArgumentException {

		// Only request messages for deleteEndDevice are checked, and the only rule is that
		// endDeviceId is present; its value is not checked.
		if (DELETE_END_DEVICE_ACTION.equals(action) && messageType == MessageType.REQUEST) {

			String endDevice = arguments.get("endDeviceId");

			if (endDevice == null) {

				throw new CheckArgumentException("arguments do not contain key endDeviceId");

			}

		}

	}

	@Override
	public boolean hasAction(String action) {

		return DELETE_END_DEVICE_ACTION.equals(action);

	}

	@Override
	public List<DeviceMessage> run(DeviceMessage deviceMessage) {

		if (DELETE_END_DEVICE_ACTION.equals(deviceMessage.getActionName())) {

			// The one known action gets its single response; anything else gets a FATAL 404.
			return Arrays.asList(deleteEndDevice(deviceMessage));

		} else {

			DeviceMessage ret = MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL, HttpURLConnection.HTTP_NOT_FOUND,
					"action not found");

			Log.e(TAG, "action not found : " + ret);

			return Arrays.asList(ret);

		}
	}

	private DeviceMessage deleteEndDevice(DeviceMessage deviceMessage) {

		try {

			Log.i(TAG, "deleteEndDevice action " + DELETE_END_DEVICE_ACTION);

			String endDeviceId = deviceMessage.getValues().get("endDeviceId");
			Gateway gateWay = GatewayManager.getInstance().getGateway();

			// check whether or not end device is connected
			EndDevice concernedEndDevice = null;

			// Every device is scanned with no early exit; a null endDeviceId matches nothing and
			// so leads to the success branch.
			for (EndDevice endDevice : gateWay.getDevices()) {

				if (endDevice.getId().equals(endDeviceId)) {

					concernedEndDevice = endDevice;

				}

			}

			// A device still listed on the gateway counts as connected, and the request is refused
			// with a FATAL 500 "device connected".
			if (concernedEndDevice != null) {

				return MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL, HttpURLConnection.HTTP_INTERNAL_ERROR,
						"device connected");

			} else {

				// return ok
				DeviceMessage ret = MessageHelper.createResponse(deviceMessage);
				// The success response repeats every request value, endDeviceId included.
				ret.getValues().putAll(deviceMessage.getValues());

				return ret;

			}

		} catch (Throwable t) {

			Log.e(TAG, "following exception was thrown" + t);

			// Failures, for example a device with a null id, become a FATAL 500 carrying the
			// exception's toString.
			return MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL, HttpURLConnection.HTTP_INTERNAL_ERROR, t.toString());

		}

	}

	@Override
	public boolean hasToSendEvent(String actionName, Map<String, String> eventArguments,
			Map<String, String> lastSentEventArguments) {

		return false;

	}

}
