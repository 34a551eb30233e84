package com.ralmevio.eobject.ble.model;

/**
 * Serial port of a BLED112 dongle (a USB CDC port, so no line settings are needed).
 */
public class SerialParams {

    private String port;

    public SerialParams(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    @Override
    public String toString() {
        return port;
    }

}
