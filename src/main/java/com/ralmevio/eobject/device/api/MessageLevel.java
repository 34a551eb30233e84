/*
 * Severity levels a device message can carry, informational or fatal.
 */
package com.ralmevio.eobject.device.api;

public enum MessageLevel {
    INFO, FATAL
}
