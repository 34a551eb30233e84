/*
 * Kinds of device message, from request and response to subscription lifecycle and events.
 */
package com.ralmevio.eobject.device.api;

public enum MessageType {
    REQUEST, RESPONSE, SUBSCRIPTION, UNSUBSCRIPTION, RENEWAL, EVENT
}
