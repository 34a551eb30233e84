package com.ralmevio.velnotia.api.pipette;

/**
 * Status of a pipette, sent as value "status" of the getStatus and getError events.
 */
public enum BLEStatus {

	CONNECTING,

	DISCONNECTED,

	CREATED,

	READING_DATA,

	READING_EVENTS

}
