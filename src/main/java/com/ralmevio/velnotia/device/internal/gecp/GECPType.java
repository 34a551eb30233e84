package com.ralmevio.velnotia.device.internal.gecp;

/**
 * <p>Title : GECPType.java </p>
 * <p>Description : GECP message type; the name is the text on the wire </p>
 */
public enum GECPType {

    CMD, RSP, ERR, ACK, NAK
}
