/*
 * Builds a Gson instance with a Date reader that accepts several timestamp forms. It exposes typed
 * parse methods that convert org.json objects to model classes by going through their JSON text. A
 * new Gson is built on every call, so there is no shared parser state between threads. Failures
 * inside Gson arrive as unchecked JsonParseException or its subclasses, not as the JSONException
 * the signatures declare.
 */
package com.ralmevio.velnotia.api.helpers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.core.model.Firmware;
import com.ralmevio.eobject.core.model.Gateway;
import com.ralmevio.velnotia.api.database.models.AlbyRow;
import com.ralmevio.velnotia.api.database.models.PipetteEvent;
import com.ralmevio.velnotia.api.database.models.PipetteEventM2;
import com.ralmevio.velnotia.api.database.models.PipetteRow;
import com.ralmevio.velnotia.device.api.model.mfbutton.CalibrationParameters;
import com.ralmevio.velnotia.device.api.model.mfbutton.ForceInfo;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.pipetman.PipettingEventM2;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GsonHelper {
    private static final String TAG = "@@GsonHelper";

    public static Gson getGson() {
        GsonBuilder builder = new GsonBuilder();

        // Tries three readings in order: the UTC pattern with a literal Z, then the pattern with a
        // numeric zone offset, then a JSON number of milliseconds since the epoch. It throws
        // JsonParseException only when all three fail.
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                Log.i(TAG, "deserialize:" + json);
                Date result = null;
                try {
                    Log.i(TAG, "deserialize String to Date=" + json.getAsString());
                    result = DataHelper.parseDate(json.getAsString());
                    Log.i(TAG, "deserialize String to Date result=" + result);
                } catch (ParseException e) {
                    try {
                        Log.i(TAG, "deserialize String eObject to Date=" + json.getAsString());
                        result = DataHelper.parseEobjectDate(json.getAsString());
                        Log.i(TAG, "deserialize String eObject to Date result=" + result);
                    } catch (ParseException e1) {
                        try {
                            Log.i(TAG, "deserialize String Long to Date=" + json.getAsLong());
                            // A string that is neither date form nor a number fails getAsLong with
                            // NumberFormatException, which is turned into JsonParseException
                            // below.
                            result = json == null ? null : new Date(json.getAsLong());
                            Log.i(TAG, "deserialize String Long to Date result=" + result);
                        } catch (NumberFormatException ex) {
                            throw new JsonParseException(ex);
                        }
                    }


                }
                Log.i(TAG, "deserialize result = " + result);
                return result;
            }
        });

        // The deserializer registered above handles reading, so this pattern governs how Date
        // fields are written.
        return builder
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

    }

    /**
     * Converts the org.json object to text and back through the configured Gson, so any Date
     * fields go through the reader above.
     */
    public static Gateway parseGateway(JSONObject gateway) throws JSONException {
        return getGson().fromJson(gateway.toString(), Gateway.class);
    }

    public static EndDevice parseEndDevice(JSONObject endDevice) throws JSONException {
        return getGson().fromJson(endDevice.toString(), EndDevice.class);
    }

    public static Firmware parseFirmware(JSONObject firmware) throws JSONException {
        return getGson().fromJson(firmware.toString(), Firmware.class);
    }

    public static PipettingEvent parsePipettingEventMFButton(JSONObject object) throws JSONException {
        return getGson().fromJson(object.toString(), PipettingEvent.class);
    }

    public static PipettingEventM2 parsePipettingEventM2(JSONObject object) throws JSONException {
        return getGson().fromJson(object.toString(), PipettingEventM2.class);
    }

    public static PipetteRow parsePipetteRow(JSONObject object) throws JSONException {
        return getGson().fromJson(object.toString(), PipetteRow.class);
    }

    public static PipetteEvent parsePipetteEventMFButton(JSONObject object) throws JSONException {
        return getGson().fromJson(object.toString(), PipetteEvent.class);
    }

    public static PipetteEventM2 parsePipetteEventM2(JSONObject object) throws JSONException {
        return getGson().fromJson(object.toString(), PipetteEventM2.class);
    }

    public static AlbyRow parseAlbyRow(JSONObject object) throws JSONException {
        return getGson().fromJson(object.toString(), AlbyRow.class);
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the parsed array, so calling add or remove
     * on it throws UnsupportedOperationException.
     */
    public static List<ForceInfo> parseForceInfos(JSONArray jsonArray) throws JSONException {
        ForceInfo[] events = getGson().fromJson(jsonArray.toString(), ForceInfo[].class);
        return Arrays.asList(events);
    }

    public static CalibrationParameters parseCalibrationParameters(JSONObject jsonObject) throws JSONException {
        return getGson().fromJson(jsonObject.toString(), CalibrationParameters.class);
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time. The target type is the raw
     * HashMap class, so Gson picks the value types from the JSON itself.
     */
    public static synchronized Map<String, String> parseMap(JSONArray values) {
        Log.i(TAG, "parseMap values=" + values);
        Log.i(TAG, "parseMap values.toString()=" + values.toString());
        Map<String, String> result = new HashMap<String, String>();
        result = getGson().fromJson(values.toString(), result.getClass());
        Log.i(TAG, "parseMap map=" + result);
        return result;
    }

    /**
     * Uses the configured Gson, so Date fields are written with the pattern set in getGson.
     */
    public static String toJson(Object note) throws JSONException {
        return getGson().toJson(note);
    }

    /**
     * Uses a plain Gson rather than getGson, so Date fields are written in Gson's default form
     * rather than the configured pattern. The result is then parsed back into a JSONObject.
     */
    public static JSONObject toJsonObject(Object note) throws JSONException {
        return new JSONObject(new Gson().toJson(note));
    }
}
