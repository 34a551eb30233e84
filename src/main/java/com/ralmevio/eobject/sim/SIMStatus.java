package com.ralmevio.eobject.sim;

/**
 * No constant is referenced by the code yet.
 */
public enum SIMStatus {
}
