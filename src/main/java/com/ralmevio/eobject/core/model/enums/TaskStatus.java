package com.ralmevio.eobject.core.model.enums;

/**
 * No constant is referenced by the code yet.
 */
public enum TaskStatus {
}
