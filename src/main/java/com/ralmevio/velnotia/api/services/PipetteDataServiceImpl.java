/*
 * Serves the data actions of the MF_BUTTON and PIPETMAN pipettes. getData, getEvents, getStatus
 * and getError are offered only as event-driven subscriptions, and setData is the only action that
 * run carries out. A setData request is checked first by checkActionArgumentsAvailability
 * (dataName must name a PipetteData entry and DataHelper must accept dataValue). run then queues
 * the request on MessageManager and answers at once with a validation of OK.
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
import com.ralmevio.velnotia.api.helpers.DataHelper;
import com.ralmevio.velnotia.api.managers.MessageManager;
import com.ralmevio.velnotia.device.internal.model.PipetteData;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PipetteDataServiceImpl implements EndDeviceService {

	/**
	 * Argument keys of a setData request, shared with the checking code.
	 */
	public static final String DATA_VALUE_KEY = "dataValue";

	public static final String DATA_NAME_KEY = "dataName";

	// ******************* PIPET MF API************************
	// getData

	public static final String GET_DATA_ACTION = "getData";

	// setData

	public static final String SET_DATA_ACTION = "setData";

	// getEvents

	public static final String GET_EVENTS_ACTION = "getEvents";

	// getStatus

	public static final String GET_STATUS_ACTION = "getStatus";

	// getError

	public static final String GET_ERROR_ACTION = "getError";

	private static String TAG = PipetteDataServiceImpl.class.getSimpleName();

	// *************************************************************************************************
	// ****************************************INTERFACE METHODS********************************************************
	// *************************************************************************************************
	@Override
	public List<DeviceMessage> run(DeviceMessage deviceMessage) {

		try {
			Log.i(TAG, "run deviceMessage=" + deviceMessage);

			DeviceMessage ret = null;

			// setData is the only action answered here; the get actions are listed by hasAction
			// but get a 404 from run.
			if (SET_DATA_ACTION.equals(deviceMessage.getActionName())) {

				ret = setData(deviceMessage);

			} else {

				ret = MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL, HttpURLConnection.HTTP_NOT_FOUND,
						"action not found");

				Log.w(TAG, "action not found : " + ret);
			}

			return Arrays.asList(ret);

		} catch (Throwable t) {

			Log.w(TAG, "following exception was thrown" + t);

			// Any failure, including one from queuing in setData, becomes a FATAL 500 whose text
			// is the exception message, which may be null.
			DeviceMessage ret = MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL,
					HttpURLConnection.HTTP_INTERNAL_ERROR, t.getMessage());

			return Arrays.asList(ret);

		}

	}

	@Override
	public SubscriptionType getSubscriptionType(String action) {


		// setData is left out, so it can be sent only as a request and never as a subscription.
		if (Arrays.asList(GET_DATA_ACTION, GET_EVENTS_ACTION, GET_STATUS_ACTION, GET_ERROR_ACTION).contains(action)) {

			return SubscriptionType.EVENT_DRIVEN_SUBSCRIPTION;

		} else {

			return SubscriptionType.NO_SUBSCRIPTION;

		}

	}

	@Override
	public long getPeriodInMillisecond(String action, Map<String, String> subscriptionArguments) {

		return -1;

	}

	@Override
	public boolean hasAction(String action) {

		return Arrays.asList(GET_DATA_ACTION, SET_DATA_ACTION, GET_EVENTS_ACTION, GET_STATUS_ACTION, GET_ERROR_ACTION).contains(action);

	}

	@Override
	public void checkActionArgumentsAvailability(String action, MessageType messageType, Map<String, String> arguments)
			throws CheckArgumentException {

		if (SET_DATA_ACTION.equals(action) && messageType == MessageType.REQUEST) {

			// Both keys must be present before the value check; a missing dataName is reported
			// before a missing dataValue.
			String dataName = arguments.get(DATA_NAME_KEY);

			if (dataName == null) {

				throw new CheckArgumentException("arguments do not contain key " + DATA_NAME_KEY);

			}

			String dataValue = arguments.get(DATA_VALUE_KEY);

			if (dataValue == null) {

				throw new CheckArgumentException("arguments do not contain key " + DATA_VALUE_KEY);

			}

			try {

				// control dataValue
				DataHelper.checkDataValue(PipetteData.valueOf(dataName), dataValue);

			} catch (Throwable t) {

				Log.w(TAG, "following exception was thrown" + t);

				// Whatever the lookup or DataHelper throws is turned into a CheckArgumentException
				// carrying its message.
				throw new CheckArgumentException("check arguments failed : " + t.getMessage());

			}

		}

	}

	@Override
	public boolean hasToSendEvent(String actionName, Map<String, String> eventArguments, Map<String, String> lastSentEventArguments) {

		// Always true, so each event is forwarded without comparison to the last one sent.
		return true;
	}

	// *************************************************************************************************
	// ****************************************METHODS********************************************************
	// *************************************************************************************************

	private DeviceMessage setData(DeviceMessage request) throws Exception{

		DeviceMessage ret = MessageHelper.createResponse(request);

		// The request is only queued here; the OK below means it was accepted, not that the
		// pipette has applied it.
		MessageManager.getInstance().addRequest(request);

		ret.getValues().put("dataValidation", "OK");

		return ret;
	}

}
