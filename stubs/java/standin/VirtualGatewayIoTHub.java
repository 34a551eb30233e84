/*
 * Stand-in for Azure IoT Hub as the virtual gateway (com.ralmevio.velnotia.api) meets it. The IoT Hub
 * client trusts only its own roots, so its connection to this machine never opens: cloud-to-device
 * messages are handed to the gateway's connector through its MessageCallback, as the client library
 * does. The device-to-cloud messages the gateway publishes are refused by that client (never open), and
 * IoTHubSender logs each payload ("can not publish message: ..."): they are read from that log line.
 */
package standin;

import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;
import com.microsoft.azure.sdk.iot.device.Message;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.velnotia.api.messaging.impl.IoTHubConnector;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public final class VirtualGatewayIoTHub {

    private static final String PUBLISHED = "can not publish message: ";

    private VirtualGatewayIoTHub() {
    }

    /** Delivers a cloud-to-device message to the gateway. */
    public static IotHubMessageResult deliver(DeviceMessage message) {
        return IoTHubConnector.getInstance().execute(new Message(MessageHelper.toJson(message)), null);
    }

    /** The messages the gateway has published so far, in order. */
    public static List<DeviceMessage> published() {
        List<DeviceMessage> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IoTHubSender")) {
            if (item.msg.startsWith(PUBLISHED)) {
                list.add(MessageHelper.fromJson(item.msg.substring(PUBLISHED.length())));
            }
        }
        return list;
    }
}
