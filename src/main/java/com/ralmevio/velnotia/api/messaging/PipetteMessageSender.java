package com.ralmevio.velnotia.api.messaging;

import android.util.Log;

import com.google.gson.Gson;
import com.ralmevio.velnotia.api.helpers.DataHelper;
import com.ralmevio.velnotia.api.helpers.EventMessageHelper;
import com.ralmevio.velnotia.api.pipette.BLEStatus;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.pipetman.PipettingEventM2;
import com.ralmevio.velnotia.device.internal.model.PipetteData;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class unify the pipette message sender for M1 and M2.
 */
public abstract class PipetteMessageSender {

    private static final String TAG = "PipetteMessageSender";

    public static final String DATA_NAME_KEY = "dataName";

    public static final String DATA_VALUE_KEY = "dataValue";

    public static final String GET_STATUS_ACTION = "getStatus";

    public static final String GET_DATA_ACTION = "getData";

    public static final String GET_EVENTS_ACTION = "getEvents";

    public static final String GET_ERROR_ACTION = "getError";

    /**
     * Send pipette status.
     *
     * @param deviceId
     *          the device identifier
     * @param status
     *          the pipette status
     */
    public static synchronized void sendStatus(final String deviceId,
                                               final BLEStatus status) {
        Map<String, String> map = new HashMap<>();
        map.put("status", status.name());
        EventMessageHelper.send(deviceId, GET_STATUS_ACTION, map);
    }

    /**
     * Send pipette data.
     *
     * @param deviceId
     *            the device identifier
     * @param map
     *            the data
     */
    public static synchronized void sendData(final String deviceId,
            final Map<String, String> map) {
        EventMessageHelper.send(deviceId, GET_DATA_ACTION, map);
    }

    /**
     * Special pipetting M1 event.
     *
     * @param deviceId
     *            the device identifier
     * @param event
     *            the event
     */
    public static synchronized void sendPipettingEvent(final String deviceId,
            final PipettingEvent event) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("UserID", String.valueOf(event.getUserID()));
            map.put("ApplicationID", String.valueOf(event.getApplicationID()));
            map.put("FirmwareVersion", event.getFirmwareVersion());
            map.put("pipettingDate", DataHelper.formatDate(event.getDate()));
            map.put("pipettingScore", String.valueOf(event.getScore()));
            map.put("pipettingForceInfos", new Gson().toJson(event.getForceInfos(),
                    List.class));
            EventMessageHelper.send(deviceId, GET_EVENTS_ACTION, map);
        } catch (ParseException e) {
            Log.w(TAG, "sendPipettingEvent ParseException:" + e);
        }
    }

    /**
     * Special pipetting M2 event.
     *
     * @param deviceId
     *            the device identifier
     * @param event
     *            the event
     */
    public static synchronized void sendPipettingEventM2(final String deviceId,
            final PipettingEventM2 event) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("UserID", String.valueOf(event.getUserID()));
            map.put("ApplicationID", String.valueOf(event.getApplicationID()));
            map.put("FirmwareVersion", event.getFirmwareVersion());
            map.put("pipettingDate", DataHelper.formatDate(event.getDate()));
            map.put("pipettingCodeError", event.getCodeError());
            map.put("pipettingEventDuration", String.valueOf(event.getEventDuration()));
            map.put("pipettingEvent", new Gson().toJson(event.getEvent()));
            EventMessageHelper.send(deviceId, GET_EVENTS_ACTION, map);
        } catch (ParseException e) {
            Log.w(TAG, "sendPipettingEvent ParseException:" + e);
        }
    }

    /**
     * Send pipette error.
     *
     * @param deviceId
     *            the device identifier
     * @param status
     *            the pipette status
     * @param error
     *            the pipette error
     */
    public static synchronized void sendError(String deviceId,
            BLEStatus status, String error) {
        Map<String, String> map = new HashMap<>();
        map.put("status", status.name());
        map.put("error", error);
        EventMessageHelper.send(deviceId, GET_ERROR_ACTION, map);
    }

    /**
     * Send pipette error.
     *
     * @param deviceId
     *            the device identifier
     * @param status
     *            the pipette status
     * @param data
     *            the pipette data
     * @param error
     *            the pipette error
     */
    public static synchronized void sendError(String deviceId,
            BLEStatus status, PipetteData data, String error) {
        Map<String, String> map = new HashMap<>();
        map.put("status", status.name());
        map.put("data", data.name());
        map.put("error", error);
        EventMessageHelper.send(deviceId, GET_ERROR_ACTION, map);
    }

}
