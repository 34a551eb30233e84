package com.ralmevio.velnotia.device.internal.tools.serial;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;

import java.util.Collection;

/**
 * Lists the USB serial devices plugged on this computer.
 */
public interface SerialDeviceSearcher
{
    Collection<SerialDeviceInfo> getSerialDeviceInfos() throws DeviceAPIException;
}
