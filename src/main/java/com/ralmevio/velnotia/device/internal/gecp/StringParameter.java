package com.ralmevio.velnotia.device.internal.gecp;

/**
 * <p>Title : StringParameter.java </p>
 * <p>Description : text parameter of a GECP message </p>
 */
public class StringParameter implements MessageParameter {

    private String data;

    public StringParameter(String data) {
        this.data = data;
    }

    @Override
    public ParameterType getType() {
        return ParameterType.STRING;
    }

    @Override
    public String getData() {
        return data;
    }

    /**
     * The raw text: GECPMessageParameterBuilder wraps parameters again through toString.
     */
    @Override
    public String toString() {
        return data;
    }
}
