/*
 * Declares the actions of the Alby end device to the backend without carrying any of them out.
 * getData and getStatus are offered only as event-driven subscriptions, and run answers every
 * direct request with an error response.
 */
package com.ralmevio.velnotia.api.services;

import android.util.Log;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.services.EndDeviceService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AlbyDataServiceImpl implements EndDeviceService {
	// ******************* API************************
	// getData

	public static final String GET_DATA_ACTION = "getData";

	// getStatus

	public static final String GET_STATUS_ACTION = "getStatus";

	private static String TAG = AlbyDataServiceImpl.class.getSimpleName();

	// *************************************************************************************************
	// ****************************************INTERFACE METHODS********************************************************
	// *************************************************************************************************
	@Override
	public List<DeviceMessage> run(DeviceMessage deviceMessage) {

		try {

			// Every request, whatever its action, gets a FATAL 404 "action not found" response as
			// a one-element list.
			DeviceMessage ret = null;

			// no action is handled yet
			ret = MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL, HttpURLConnection.HTTP_NOT_FOUND,
					"action not found");

			Log.w(TAG, "action not found : " + ret);

			return Arrays.asList(ret);

		} catch (Throwable t) {

			// Anything thrown while building the response is turned into a FATAL 500 response
			// carrying the exception message.
			Log.w(TAG, "following exception was thrown" + t);

			DeviceMessage ret = MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL,
					HttpURLConnection.HTTP_INTERNAL_ERROR, t.getMessage());

			return Arrays.asList(ret);

		}

	}

	@Override
	public SubscriptionType getSubscriptionType(String action) {


		// Only the two declared actions are event-driven; every other action string, null
		// included, gets NO_SUBSCRIPTION.
		if (Arrays.asList(GET_DATA_ACTION, GET_STATUS_ACTION).contains(action)) {

			return SubscriptionType.EVENT_DRIVEN_SUBSCRIPTION;

		} else {

			return SubscriptionType.NO_SUBSCRIPTION;

		}

	}

	@Override
	public long getPeriodInMillisecond(String action,
									   Map<String, String> subscriptionArguments) {

		// -1 because none of this service's actions is periodic.
		return -1;

	}

	@Override
	public boolean hasAction(String action) {

		// Both actions count as handled, even though run answers them with 404.
		return Arrays.asList(GET_DATA_ACTION, GET_STATUS_ACTION).contains(action);

	}
	@Override
	public void checkActionArgumentsAvailability(String action, MessageType messageType, Map<String, String> arguments)
			throws CheckArgumentException {

	}
	/**
	 * Always true, so each event is passed on without being compared with the last one sent.
	 */
	@Override
	public boolean hasToSendEvent(String actionName,
								  Map<String, String> eventArguments,
								  Map<String, String> lastSentEventArguments) {

		return true;
	}

}
