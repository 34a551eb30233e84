package com.ralmevio.velnotia.device.internal.gecp;

import com.ralmevio.velnotia.device.internal.tools.formatter.GECPMessageParameterFormatter;

/**
 * <p>Title : DataParameter.java </p>
 * <p>Description : binary parameter of a GECP message </p>
 */
public class DataParameter implements MessageParameter {

    private byte[] data;

    public DataParameter(byte[] data) {
        this.data = data;
    }

    @Override
    public ParameterType getType() {
        return ParameterType.DATA;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    /**
     * The wire form "[&lt;base64&gt;]": GECPMessageParameterBuilder wraps parameters again through toString.
     */
    @Override
    public String toString() {
        return GECPMessageParameterFormatter.toString(this);
    }
}
