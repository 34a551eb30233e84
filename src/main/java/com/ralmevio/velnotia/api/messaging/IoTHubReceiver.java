package com.ralmevio.velnotia.api.messaging;

import android.util.Log;

import com.ralmevio.eobject.backend.core.messaging.MessageListener;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.Subscriber;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub.IoTHubListener;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.velnotia.api.messaging.impl.IoTHubConnector;

/**
 * this class has the responsibility to handle the logic of receive messages from the IoT Hub
 *
 */
public final class IoTHubReceiver implements MessageReceiver, IoTHubListener, Subscriber {

    private static final String TAG = "IoTHubReceiver";

    private MessageListener messageListener;

    /**
     * the init method for IoTHubReceiver, registers it with the IoT Hub connector
     *
     */
    @Override
    public void init() {
        Log.i(TAG, "receiver starting...");
        IoTHubConnector.getInstance().setIoTHubListener(this);
        IoTHubConnector.getInstance().setSubscriber(this);
    }

    /**
     * set the IoT Hub Message Listener, for listening to the incoming message from IoT Hub.
     *
     */
    @Override
    public void setMessageListener(final MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * callback function for the message arrived event of IoT Hub
     *
     */
    @Override
    public void onIoTHubMessageReceived(final String msg) {
        Log.i(TAG, "message arrived: " + msg);
        if (messageListener != null) {
            try {
                final DeviceMessage deviceMessage = MessageHelper.fromJson(msg);
                messageListener.onReceivedMessage(deviceMessage);
            } catch (Throwable ex) {
                Log.i(TAG, "an exception was thrown when unmarshal message: " + ex);
            }
        } else {
            Log.i(TAG, "the message listener is not set, message will not be treated: " + msg);
        }
    }

    @Override
    public void subscribe() {

    }

}
