/*
 * Gson adapter that lets DeviceSubscription values round-trip while keeping their concrete class.
 * serialize wraps each subscription as an object whose "type" is the class name and whose
 * "properties" are the normal Gson fields. deserialize reads that name back, checks it is a
 * DeviceSubscription and lets Gson fill that class from "properties".
 */
package com.ralmevio.eobject.backend.core.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;

import java.lang.reflect.Type;

public class GatewaySubscriptionAdapter implements
		JsonSerializer<DeviceSubscription>, JsonDeserializer<DeviceSubscription> {

	public JsonElement serialize(DeviceSubscription src, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		result.add("type", new JsonPrimitive(src.getClass().getName()));
		// Delegating with the concrete class, not the interface, keeps Gson from calling this
		// adapter again and recursing. It also means transient fields such as a running task are
		// left out.
		result.add("properties",
				context.serialize(src, src.getClass()));
		return result;
	}

	public DeviceSubscription deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		String type = jsonObject.get("type").getAsString();
		JsonElement element = jsonObject.get("properties");

		try {
			// Passing false loads the class without running its static initializers before the
			// type check.
			Class<?> clazz = Class.forName(type, false,
					GatewaySubscriptionAdapter.class.getClassLoader());
			// Rejects any named class that does not implement DeviceSubscription, so only
			// subscription types can be built from the JSON.
			if (!DeviceSubscription.class.isAssignableFrom(clazz)) {
				throw new JsonParseException("Unknown element type: " + type);
			}
			return context.deserialize(element,
					clazz.asSubclass(DeviceSubscription.class));
		} catch (ClassNotFoundException cnfe) {
			throw new JsonParseException("Unknown element type: " + type, cnfe);
		}
	}

}
