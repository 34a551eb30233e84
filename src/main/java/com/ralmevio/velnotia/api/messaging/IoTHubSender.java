/*
 * Publishes device messages as JSON through the shared IoT Hub connector, passing any message it
 * cannot send to NetworkManager.failToSendMessage. A message fails when network access is
 * disallowed, when the connector has no client, or when sending throws. sendMessage is
 * synchronized, so sends through one sender instance never overlap.
 */
package com.ralmevio.velnotia.api.messaging;

import android.util.Log;

import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.MessageSender;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.velnotia.api.messaging.impl.IoTHubConnector;

/**
 * IoT hub sender ready to publish message through the IoT Hub connector
 *
 */

public final class IoTHubSender implements MessageSender {
    private static final String TAG = "IoTHubSender";

    /**
     * the init method for IoTHubSender
     *
     */
    @Override
    public void init() {
        Log.i(TAG, "sender starting...");
    }

    /**
     * send message out of device
     *
     * @param deviceMessage
     *            the message to be sent
     */
    @Override
    public synchronized void sendMessage(final DeviceMessage deviceMessage) {

        if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {

            // A null client means the connector has no client to send through, so the message is
            // reported as failed without trying.
            if (IoTHubConnector.getInstance().getClient() == null) {
                NetworkManager.getInstance().failToSendMessage(deviceMessage);

            } else {
                // The payload is built before the try so the catch block can log it.
                final String payload = MessageHelper.toJson(deviceMessage);
                try {
                    IoTHubConnector.getInstance().send(payload);
                    Log.i(TAG, "message sent: " + MessageHelper.toJson(deviceMessage));
                } catch (Throwable ex) {
                    Log.i(TAG, "can not publish message: " + payload.toString());
                    NetworkManager.getInstance().failToSendMessage(deviceMessage);
                }
            }

        } else {
            NetworkManager.getInstance().failToSendMessage(deviceMessage);
        }
    }

}
