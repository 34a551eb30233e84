/*
 * Holds the full class names of the sender and the receiver that go with each
 * communication.protocole value. Both names sit under the messaging impl package.
 */
package com.ralmevio.eobject.backend.core.managers;

/**
 * Protocoles de communication (valeur de communication.protocole) et leurs implementations
 * 
 */
public enum CommunicationProtocole {

    HTTP("HttpSender", "HttpReceiver"),
    MQTT("MqttSender", "MqttReceiver"),
    MQTTS("MqttsSender", "MqttsReceiver"),
    STOMP("StompSender", "StompReceiver"),
    IOT_HUB("IoTHubSender", "IoTHubReceiver");

    private static final String IMPL_PACKAGE = "com.ralmevio.eobject.backend.core.messaging.impl.";

    private final String senderImplName;
    private final String receiverImplName;

    private CommunicationProtocole(String senderImplName, String receiverImplName) {
        // The package goes in front of both names here, so MQTTS yields
        // com.ralmevio.eobject.backend.core.messaging.impl.MqttsSender and ...impl.MqttsReceiver.
        this.senderImplName = IMPL_PACKAGE + senderImplName;
        this.receiverImplName = IMPL_PACKAGE + receiverImplName;
    }

    public String getSenderImplName() {
        return senderImplName;
    }

    public String getReceiverImplName() {
        return receiverImplName;
    }

}
