/*
 * Checks that opening a CBConnector fails with a DeviceAPIException carrying the CBConnector
 * prefix and naming CoreBluetooth, so the test holds only on hosts where that open fails.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl.link.mac;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

import org.junit.Test;

/**
 * CoreBluetooth exists only on macOS: off it, the connector cannot be opened.
 */
public class CBConnectorTest {

    @Test
    public void openFailsOffMacOS() {
        DeviceAPIException e = assertThrows(DeviceAPIException.class, () -> new CBConnector().open());
        assertTrue(e.getMessage(), e.getMessage().startsWith("initializing CBConnector failed : "));
        assertTrue(e.getMessage(), e.getMessage().contains("CoreBluetooth"));
    }
}
