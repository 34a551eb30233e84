package com.ralmevio.velnotia.device.internal.tools.serial;

import lombok.Data;

/**
 * A USB serial device: its name, its port and its vendor and product ids (2 bytes each, most significant first).
 */
@Data
public class SerialDeviceInfo
{
    private String name;
    private String port;
    private byte[] vid;
    private byte[] pid;
}
