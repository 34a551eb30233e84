package com.ralmevio.velnotia.device.internal.gecp;

/**
 * <p>Title : ParameterType.java </p>
 * <p>Description : type of a GECP message parameter: text, or binary sent in base64 </p>
 */
public enum ParameterType {

    STRING, DATA
}
