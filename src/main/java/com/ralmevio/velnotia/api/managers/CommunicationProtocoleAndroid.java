/*
 * Pairs each communication protocol with the fully qualified class names of its sender and
 * receiver implementations, as plain strings rather than class references. Each constant holds
 * exactly one sender name and one receiver name, and both are fixed at construction.
 */
package com.ralmevio.velnotia.api.managers;

/**
 * Communication protocols of the virtual gateway (value of communication.protocole) and their
 * sender and receiver implementations.
 */
public enum CommunicationProtocoleAndroid {

    /**
     * The HTTP sender lives in the backend core messaging package. The receiver and both IoT Hub
     * classes live in this app's messaging package.
     */
    HTTP("com.ralmevio.eobject.backend.core.messaging.impl.HttpSender",
            "com.ralmevio.velnotia.api.messaging.HttpReceiver"),
    IOT_HUB("com.ralmevio.velnotia.api.messaging.IoTHubSender",
            "com.ralmevio.velnotia.api.messaging.IoTHubReceiver");

    /**
     * Nothing here checks that the named classes exist, so a renamed class must be renamed here
     * too.
     */
    private final String senderImplName;
    private final String receiverImplName;

    private CommunicationProtocoleAndroid(String senderImplName, String receiverImplName) {
        this.senderImplName = senderImplName;
        this.receiverImplName = receiverImplName;
    }

    public String getSenderImplName() {
        return senderImplName;
    }

    public String getReceiverImplName() {
        return receiverImplName;
    }
}
