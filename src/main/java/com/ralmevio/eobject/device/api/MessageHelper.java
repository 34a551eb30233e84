/*
 * Builds device response messages and converts DeviceMessage objects to and from JSON through one
 * shared Gson instance. The static initializer sets that instance up once, so every date read or
 * written uses the same millisecond pattern with a numeric zone offset. createResponseError builds
 * on createResponse, then replaces the level and adds error entries.
 */
package com.ralmevio.eobject.device.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Helper class around device message unmarshaling
 *
 */
public final class MessageHelper {
    private static final Gson GSON;

    private MessageHelper() {
    }

    /**
     * Create a response based on a request
     *
     * @param request
     * @return
     */
    public static DeviceMessage createResponse(DeviceMessage request) {
        // Only these fields are copied from the request; the values map is whatever a new
        // DeviceMessage holds, and both timestamps are set to the time of creation rather than
        // taken from the request.
        DeviceMessage result = new DeviceMessage();
        result.setType(MessageType.RESPONSE);
        result.setDate(new Date());
        result.setSendingDate(new Date());
        result.setRequestId(request.getRequestId());
        result.setDeviceId(request.getDeviceId());
        result.setServiceName(request.getServiceName());
        result.setActionName(request.getActionName());
        result.setLevel(request.getLevel());
        result.setValidityTime(request.getValidityTime());
        return result;
    }

    /**
     * Create a custom response
     *
     * @param request
     * @param level
     * @param errorCode
     * @param errorMessage
     * @return
     */
    public static DeviceMessage createResponseError(DeviceMessage request, MessageLevel level, int errorCode, String errorMessage) {
        // The level copied by createResponse is replaced by the given one; an errorCode of 404 is
        // stored as the string "404" under error_code.
        DeviceMessage result = createResponse(request);
        result.setLevel(level);
        result.getValues().put("error_code", String.valueOf(errorCode));
        result.getValues().put("error_message", errorMessage);
        return result;
    }

    /**
     * Marshaling
     *
     * @param message
     * @return
     */
    public static String toJson(DeviceMessage message) {
        return GSON.toJson(message, DeviceMessage.class);
    }

    /**
     * Unmarshaling
     *
     * @param json
     * @return
     */
    public static DeviceMessage fromJson(String json) {
        return GSON.fromJson(json, DeviceMessage.class);
    }

    /**
     * Unmarshaling as a list
     *
     * @param json
     * @return
     */
    public static List<DeviceMessage> listFromJson(String json) {
        // The anonymous TypeToken subclass keeps the List<DeviceMessage> element type, which a
        // plain List.class would lose to erasure.
        return GSON.fromJson(json, new TypeToken<List<DeviceMessage>>() {
        }.getType());
    }

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates are read through this deserializer, which wraps a ParseException in
        // JsonParseException, so one badly formatted date makes the whole fromJson call fail.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement arg0, Type arg1, JsonDeserializationContext arg2) throws JsonParseException {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                try {
                    return format.parse(arg0.getAsString());
                } catch (ParseException e) {
                    throw new JsonParseException(e);
                }
            }
        });
        // setDateFormat controls how Dates are written; reading goes through the deserializer
        // registered above.
        GSON = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    }
}
