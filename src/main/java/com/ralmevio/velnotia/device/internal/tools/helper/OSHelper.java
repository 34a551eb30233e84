/*
 * Reads the os.name property once at class load, lowercased, and tests its prefix.
 */
package com.ralmevio.velnotia.device.internal.tools.helper;

/**
 * operating system helper
 */
public abstract class OSHelper {

    /**
     * A missing property gives "", so both checks return false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }
}
