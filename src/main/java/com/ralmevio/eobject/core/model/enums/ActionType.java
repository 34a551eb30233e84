/*
 * Kinds of action; CONTROL is the only constant.
 */
package com.ralmevio.eobject.core.model.enums;

public enum ActionType {
	CONTROL
}
