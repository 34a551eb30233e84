/*
 * Handles the gateway's firmwareUpdate action for a connected end device.
 * checkActionArgumentsAvailability requires imageURL and updateMode on a request, and run sends
 * the request to update. update finds the device named by endDeviceId among the gateway's devices
 * and asks DownloadManager to fetch the image for that device's model and firmware names, then
 * answers with a validation of OK. Any failure in that path is turned by run into a FATAL 500
 * response.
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
import com.ralmevio.velnotia.api.managers.DownloadManager;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PipetteUpdateServiceImpl implements GatewayService {

	private static String TAG = PipetteUpdateServiceImpl.class.getSimpleName();

	//******************* PIPET MF API************************
	// firmwareUpdate
	public static final String FIRMWARE_UPDATE_ACTION = "firmwareUpdate";

	public static final String UPDATE_MODE_KEY = "updateMode";

	public static final String IMAGE_URL_KEY = "imageURL";



	@Override
	public List<DeviceMessage> run(DeviceMessage deviceMessage) {

		Log.i(TAG,"run = "+ deviceMessage);

        try {

			// "firmwareUpdate"
			if (FIRMWARE_UPDATE_ACTION.equals(deviceMessage.getActionName())) {

				// A thrown "not connected" or download error is caught below and answered as a
				// 500.
				return Arrays.asList(update(deviceMessage));

			} else {

				DeviceMessage ret = MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL, HttpURLConnection.HTTP_NOT_FOUND,
						"action not found");

				Log.e(TAG,"action not found : " + ret);
				return Arrays.asList(ret);

			}


        } catch (Throwable t) {

            Log.w(TAG,"following exception was thrown" + t);

            DeviceMessage ret = MessageHelper.createResponseError(deviceMessage, MessageLevel.FATAL,
                    HttpURLConnection.HTTP_INTERNAL_ERROR, t.getMessage());

            return Arrays.asList(ret);
        }

	}

	@Override
	public SubscriptionType getSubscriptionType(String action) {

        // Firmware updates are requests only, so the period below is always -1.
        return SubscriptionType.NO_SUBSCRIPTION;

	}

	@Override
	public long getPeriodInMillisecond(String action, Map<String, String> subscriptionArguments) {

		return -1;

	}

	@Override
	public boolean hasAction(String action) {

        Log.i(TAG,"hasAction = "+ action);
        return Arrays.asList(FIRMWARE_UPDATE_ACTION).contains(action);

	}

	@Override
	public void checkActionArgumentsAvailability(String action, MessageType messageType, Map<String, String> arguments)
			throws CheckArgumentException {

        Log.i(TAG,"checkActionArgumentsAvailability= "+ action);

		// Only requests are checked, and only for the presence of the two keys; endDeviceId is not
		// checked here.
		if (FIRMWARE_UPDATE_ACTION.equals(action) && messageType == MessageType.REQUEST){


			String imageURLValue = arguments.get(IMAGE_URL_KEY);

			if (imageURLValue == null) {

				throw new CheckArgumentException("arguments do not contain key " + IMAGE_URL_KEY);

			}


			String updateModeValue = arguments.get(UPDATE_MODE_KEY);

			if (updateModeValue == null) {

				throw new CheckArgumentException("arguments do not contain key " + UPDATE_MODE_KEY);

			}

		}

	}

	@Override
	public boolean hasToSendEvent(String actionName, Map<String, String> eventArguments, Map<String, String> lastSentEventArguments) {

		// Always false, so no update events are sent on this service's behalf.
		return false;
	}

	private DeviceMessage update(DeviceMessage request) throws Exception {

        Log.i(TAG,"update request= "+ request);

        Gateway gateWay = GatewayManager.getInstance().getGateway();

        // check whether or not end device is connected
        String endDeviceId = request.getValues().get("endDeviceId");
        EndDevice concernedEndDevice = null;

        // The whole list is scanned; a missing endDeviceId is null, matches no device and leads to
        // the exception below.
        for (EndDevice endDevice : gateWay.getDevices()) {

            if (endDevice.getId().equals(endDeviceId)) {

                concernedEndDevice = endDevice;

            }

        }

        if (concernedEndDevice == null) {

            throw new Exception("endDevice is not connected " + endDeviceId);

        } else {

			String imageURL = request.getValues().get(IMAGE_URL_KEY);

			// The device's model and firmware names go along with the URL. The response is built
			// only after downloadFile returns, so a throw from it gives a 500 instead of OK.
			DownloadManager.getInstance().downloadFile(imageURL, concernedEndDevice.getModelName(), concernedEndDevice.getFirmwareName(), "");

			DeviceMessage ret = MessageHelper.createResponse(request);

            ret.getValues().put("firmwareValidation", "OK");

            return ret;

        }
	}

}
