/*
 * Serves the gateway's heartBeat action, both on demand and as a periodic subscription whose
 * period is given in seconds. The backend checks the subscription arguments through
 * checkActionArgumentsAvailability, turns the period into milliseconds through
 * getPeriodInMillisecond, and calls run on each tick. run then builds a response holding the OS
 * and build details and the current Wi-Fi connection details.
 */
package com.ralmevio.velnotia.api.services;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;
import com.ralmevio.velnotia.api.managers.ContextManager;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HeartbeatServiceImpl implements GatewayService {

	/**
	 * This action name is the only one the service accepts; it is compared case-sensitively in
	 * every method.
	 */
	private static final String HEARTBEAT_ACTION = "heartBeat";

	private static final String TAG = HeartbeatServiceImpl.class.getSimpleName();

	// *************************************************************************************************
	// ****************************************SERVICE INTERFACE********************************************************
	// *************************************************************************************************
	@Override
	public List<DeviceMessage> run(DeviceMessage deviceMessage) {

		Log.i(TAG, "heartBeat run");

		// return the heart-beat
		if (HEARTBEAT_ACTION.equals(deviceMessage.getActionName())) {

			// A heartBeat request gets one response; any other action gets a FATAL 404 error.
			return Arrays.asList(heartBeat(deviceMessage));

		} else {

			DeviceMessage ret = MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL,
					HttpURLConnection.HTTP_NOT_FOUND, "action not found");

			Log.e(TAG, "run exception: " + ret);

			return Arrays.asList(ret);
		}
	}

	@Override
	public SubscriptionType getSubscriptionType(String action) {

		Log.i(TAG, "heartBeat getSubscriptionType");

		if (HEARTBEAT_ACTION.equals(action)) {

			// heartBeat is the only action offered as a periodic subscription.
			return SubscriptionType.PERIODIC_SUBSCRIPTION;

		} else {

			return SubscriptionType.NO_SUBSCRIPTION;

		}

	}

	@Override
	public long getPeriodInMillisecond(String action, Map<String, String> subscriptionArguments) {

		if (HEARTBEAT_ACTION.equals(action)) {

			// The period argument is in seconds. For example "30" gives 30 * 1000L = 30000 ms, and
			// the long multiply keeps large periods such as 3000000 s (3000000000 ms) from
			// overflowing int. The argument is expected to have passed
			// checkActionArgumentsAvailability already.
			return Integer.parseInt(subscriptionArguments.get("period")) * 1000L;

		} else {

			Log.w(TAG, "action does not support periodic subscription" + action);
			return -1;

		}
	}

	@Override
	public boolean hasAction(String action) {

		return HEARTBEAT_ACTION.equals(action);

	}

	@Override
	public void checkActionArgumentsAvailability(String action, MessageType messageType, Map<String, String> arguments)
			throws CheckArgumentException {

		// Only SUBSCRIPTION and RENEWAL messages are checked, because only they carry a period;
		// plain requests pass through unchecked.
		if (Arrays.asList(MessageType.SUBSCRIPTION, MessageType.RENEWAL).contains(messageType)) {

			if (HEARTBEAT_ACTION.equals(action)) {

				String period = arguments.get("period");

				if (period == null) {

					throw new CheckArgumentException("the argument period is required");

				}

				try {

					int value = Integer.parseInt(period);

					// "0" or "-5" fail here. This CheckArgumentException is not a
					// NumberFormatException, so it goes straight to the caller with its "must be
					// positive" message.
					if (value <= 0) {

						throw new CheckArgumentException("the value " + period
								+ " of argument period is not available : it must be positive");

					}

				} catch (NumberFormatException e) {

					// Non-numeric input such as "abc", or a value beyond the int range, ends up
					// here.
					throw new CheckArgumentException("the value " + period
							+ " of argument period is not available : it must be a positive integer");

				}

			}

		}

	}

	// *************************************************************************************************
	// ****************************************METHODS********************************************************
	// *************************************************************************************************

	private DeviceMessage heartBeat(DeviceMessage request) {
		Log.i(TAG, "heartBeat request=" + request);
		DeviceMessage ret = MessageHelper.createResponse(request);

		// The response values map holds strings, so each property is put as text.
		ret.getValues().put("osversion", System.getProperty("os.version"));
		ret.getValues().put("sdkversion", Build.VERSION.SDK);
		ret.getValues().put("device", Build.DEVICE);
		ret.getValues().put("model", Build.MODEL);
		ret.getValues().put("board", Build.BOARD);
		ret.getValues().put("brand", Build.BRAND);
		ret.getValues().put("serial", Build.SERIAL);

		// The Wi-Fi details come from the application context held by ContextManager.
		WifiManager wifiManager = (WifiManager) ContextManager.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		ret.getValues().put("BSSID", wifiInfo.getBSSID());
		ret.getValues().put("SSID", wifiInfo.getSSID());
		// RSSI is an int and is turned into a string to fit the values map.
		ret.getValues().put("RSSI", Integer.toString(wifiInfo.getRssi()));

		Log.i(TAG, "heartBeat response=" + ret);

		return ret;

	}

	@Override
	public boolean hasToSendEvent(String actionName, Map<String, String> eventArguments,
			Map<String, String> lastSentEventArguments) {

		// Always false, so the backend is not asked to send this service's data as events.
		return false;

	}

}
