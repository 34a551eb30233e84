/*
 * Seven device states, from PREPROVISIONED to DELETED, with UPGRADING last.
 */
package com.ralmevio.eobject.core.model.enums;

public enum DeviceStatus {
	PREPROVISIONED, PROVISIONED, ACTIVE, INACTIVE, DISABLED, DELETED, UPGRADING
}
