/*
 * Turns JSON arrays of pipetting events into model lists and pushes event messages to the
 * subscriptions that asked for them. The parse methods map each array element through GsonHelper,
 * keeping the array order. send works on a background thread: it tags the values with the gateway
 * id and finds event-driven subscriptions whose stored message names the same device and action.
 * It then sends each active one an EVENT built from that message through the gateway manager's
 * sender.
 */
package com.ralmevio.velnotia.api.helpers;

import android.util.Log;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageType;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.pipetman.PipettingEventM2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventMessageHelper {
    private static final String TAG = "EventMessageHelper";

    /**
     * An empty array gives an empty list, and an element that is not a JSON object makes
     * getJSONObject throw JSONException.
     */
    public static List<PipettingEvent> parseEventsMFButton(JSONArray jsonArray) throws JSONException {
        Log.i(TAG, "parseEventsMFButton");
        List<PipettingEvent> result = new ArrayList<PipettingEvent>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Log.i(TAG, "parseEventsMFButton JSONArray obj=" + obj);
            PipettingEvent event = GsonHelper.parsePipettingEventMFButton(obj);
            Log.i(TAG, "parseEventsMFButton event =" + event);
            result.add(event);
        }
        return result;
    }

    /**
     * Works the same way as the button variant but maps each element to the M2 event type.
     */
    public static List<PipettingEventM2> parseEventsM2(JSONArray jsonArray) throws JSONException {
        Log.i(TAG, "parseEventsM2");
        List<PipettingEventM2> result = new ArrayList<PipettingEventM2>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Log.i(TAG, "parseEventsM2 JSONArray obj=" + obj);
            PipettingEventM2 event = GsonHelper.parsePipettingEventM2(obj);
            Log.i(TAG, "parseEventsM2 event =" + event);
            result.add(event);
        }
        return result;
    }

    /**
     * Returns at once because the work runs on a new thread, so the caller sees neither delivery
     * nor errors.
     */
    public static void send(final String deviceId, final String actionName, final Map<String, String> values) {

        Runnable sendEventRunnable = new Runnable() {
            public void run() {

                // Writes into the caller's map, so the map must be mutable and the caller should
                // not reuse it while the thread runs.
                values.put("gatewayId", GatewayManager.getInstance().getGateway().getId());
                Log.i(TAG, "sendEventMessage : deviceId=" + deviceId + ", actionName=" + actionName + ", values=" + values);

                Collection<String> subscriptionIds = SubscriptionManager.getInstance().getEventDrivenSubscriptionIds();

                boolean hasASubscription=false;
                for (String subscriptionId : subscriptionIds) {
                    DeviceSubscription subscription = SubscriptionManager.getInstance().get(subscriptionId);
                    Log.i(TAG, "sendEventMessage : subscription=" + subscription);
                    DeviceMessage subscriptionMessage = subscription.getSubscriptionMessage();
                    Log.i(TAG, "sendEventMessage : subscriptionMessage=" + subscriptionMessage);
                    // A subscription matches only when both its device id and its action name
                    // equal the arguments.
                    if(subscriptionMessage.getDeviceId().equals(deviceId) && subscriptionMessage.getActionName().equals(actionName)) {
                        hasASubscription = true;

                        // A stopped subscription still counts as a match, so it suppresses the
                        // warning below, but it is sent nothing.
                        if(subscription.isStopped()){
                            Log.i(TAG, "subscription is stopped: "+subscription);
                        }
                        else {
                            // The response is built from the subscription's own message, so each
                            // recipient gets a message tied to its own subscription. All
                            // recipients share the same values map.
                            DeviceMessage message = MessageHelper.createResponse(subscriptionMessage);
                            Log.i(TAG, "sendEventMessage : createResponse=" + message);
                            message.setType(MessageType.EVENT);

                            message.setValues(values);

                            Log.i(TAG, "sendEventMessage GatewayManager getSenderImpl sendMessage");
                            GatewayManager.getInstance().getSenderImpl().sendMessage(message);
                        }
                    }
                }
                if(!hasASubscription){
                    Log.w(TAG, "no subscription found for deviceId " + deviceId + " and actionName " + actionName);
                }
            }
        };

        new Thread(sendEventRunnable).start();
    }
}
