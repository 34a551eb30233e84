/*
 * Stand-in for Azure IoT Hub as the gateway agent (com.ralmevio.eobject.backend.core, communication.protocole
 * IOT_HUB) meets it. The IoT Hub client trusts only its own roots, so its connection to this machine never
 * opens: cloud-to-device messages are handed to the message callback the agent's IoTHubConnector gave its
 * DeviceClient, as the client library does. The device-to-cloud messages the agent publishes are refused by
 * that client (never open), and IoTHubSender prints each payload on System.out ("can not publish message: ..."):
 * they are read from that line.
 */
package standin;

import com.microsoft.azure.sdk.iot.device.DeviceClient;
import com.microsoft.azure.sdk.iot.device.DeviceClientConfig;
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;
import com.microsoft.azure.sdk.iot.device.Message;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub.IoTHubConnector;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.Consumer;

public final class AgentIoTHub implements AutoCloseable {

    private static final String PUBLISHED = "can not publish message: ";

    private final PrintStream out = System.out;

    /** Hands each message the agent (in this JVM) publishes to published, until close. */
    public AgentIoTHub(Consumer<DeviceMessage> published) {
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line != null && line.startsWith(PUBLISHED)) {
                    published.accept(MessageHelper.fromJson(line.substring(PUBLISHED.length())));
                }
            }
        });
    }

    /**
     * Delivers a cloud-to-device message to the agent's client, through the message callback it was given;
     * null (not delivered) while the agent has no client yet.
     */
    public IotHubMessageResult deliver(DeviceMessage message) throws ReflectiveOperationException {
        // the connector is read, not built: getInstance() would connect it here, before the agent is set up
        Field instance = IoTHubConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        IoTHubConnector connector = (IoTHubConnector) instance.get(null);
        DeviceClient client = connector == null ? null : connector.getClient();
        if (client == null) {
            return null;
        }
        DeviceClientConfig config = client.getConfig();
        return config.getDeviceTelemetryMessageCallback(null).execute(new Message(MessageHelper.toJson(message)),
                config.getDeviceTelemetryMessageContext(null));
    }

    @Override
    public void close() {
        System.setOut(out);
    }
}
