package com.ralmevio.eobject.backend.core;

import com.ralmevio.eobject.backend.core.launch.LaunchAgent;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.EndDeviceManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultNetworkManagerImpl;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.iothub.IoTHubConnector;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtt.MqttConnector;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.mqtts.MqttsConnector;
import com.ralmevio.eobject.backend.core.messaging.impl.connector.stomp.StompConnector;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Runs the agent (LaunchAgent.run on a daemon thread) on a copy of conf/ with test settings, and
 * talks to it over MQTT as the e-object server would: requests on the gateway id's topic,
 * answers read on toM2M (or over another transport through a ServerLink). The managers are static singletons: reset() drops them (stopping the
 * previous agent's subscriptions and MQTT client) so that each run starts afresh in one JVM.
 */
public final class AgentRunner implements AutoCloseable {

    public static final String GATEWAY_ID = "gw-0001";

    public final File configDir;
    public final File workDir;
    /** The agent writes it (write.status.active) once its start is over. */
    final File statusFile;
    private final String brokerUrl;
    private MqttClient client;
    private final List<DeviceMessage> received = new CopyOnWriteArrayList<>();
    private final Map<DeviceMessage, Long> arrivals = new ConcurrentHashMap<>();
    private ServerLink link;

    /** The e-object server's side of a transport other than MQTT. */
    public interface ServerLink extends AutoCloseable {
        /** Connects (at each start) and hands on each message the agent sends to toM2M. */
        void connect(Consumer<DeviceMessage> received) throws Exception;

        /** Sends a message to the gateway's destination. */
        void send(DeviceMessage m) throws Exception;
    }

    /** Copies conf/ into root/conf with the given settings; the work dir is root/work. */
    public AgentRunner(File root, int mqttPort, Map<String, String> settings) throws IOException {
        configDir = new File(root, "conf");
        workDir = new File(root, "work");
        statusFile = new File(root, "status");
        configDir.mkdirs();
        for (File f : new File("conf").listFiles()) {
            Files.copy(f.toPath(), new File(configDir, f.getName()).toPath());
        }
        Properties cfg = new Properties();
        File cfgFile = new File(configDir, "agent-cfg.properties");
        try (FileInputStream in = new FileInputStream(cfgFile)) {
            cfg.load(in);
        }
        cfg.setProperty("mqtt.port", String.valueOf(mqttPort));
        cfg.setProperty("write.status.file.path", statusFile.getAbsolutePath());
        cfg.putAll(settings);
        try (FileOutputStream out = new FileOutputStream(cfgFile)) {
            cfg.store(out, null);
        }
        brokerUrl = "tcp://127.0.0.1:" + mqttPort;
    }

    /** Edits the copied gateway.xml (e.g. to add an end device or change the heartBeat period). */
    public void editGateway(String text, String replacement) throws IOException {
        File f = new File(configDir, "gateway.xml");
        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Files.write(f.toPath(), xml.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
    }

    public String read(String configFile) throws IOException {
        return new String(Files.readAllBytes(new File(configDir, configFile).toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the agent, connects the test client and waits until the agent has started (see awaitStarted). */
    public void start() throws Exception {
        reset();
        Files.deleteIfExists(statusFile.toPath());
        Thread agent = new Thread(() -> new LaunchAgent().run(new String[] {configDir.getPath(), workDir.getPath()}), "agent");
        agent.setDaemon(true);
        agent.start();
        connect();
        awaitStarted(15000, agent::isAlive);
    }

    /**
     * Waits until the agent answers a ping, then until it has written its status file: the agent
     * answers as soon as its receiver is up, before its end devices, subscriptions, jetty and
     * watchdog are started.
     */
    void awaitStarted(long timeoutMs, BooleanSupplier alive) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        DeviceMessage pong = null;
        while (pong == null && System.currentTimeMillis() < end && alive.getAsBoolean()) {
            DeviceMessage ping = send(message("network", "ping", MessageType.REQUEST));
            pong = await(m -> ping.getRequestId().equals(m.getRequestId()), 1000);
        }
        while (statusFile.length() == 0 && System.currentTimeMillis() < end && alive.getAsBoolean()) {
            Thread.sleep(20);
        }
        if (pong == null || statusFile.length() == 0) {
            throw new AssertionError("agent did not start");
        }
    }

    /** Talks to the agent through this link instead of the MQTT test client. */
    public void setServerLink(ServerLink link) {
        this.link = link;
    }

    /** Connects the test client to the broker and subscribes to toM2M. */
    public void connect() throws Exception {
        if (link != null) {
            link.connect(this::receive);
            return;
        }
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
        client = new MqttClient(brokerUrl, "test-" + UUID.randomUUID(), new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                receive(MessageHelper.fromJson(new String(message.getPayload(), StandardCharsets.UTF_8)));
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect();
        client.subscribe("toM2M", 1);
    }

    private void receive(DeviceMessage m) {
        arrivals.put(m, System.currentTimeMillis());
        received.add(m);
    }

    /** A message to the gateway with a fresh requestId. */
    public static DeviceMessage message(String service, String action, MessageType type) {
        DeviceMessage m = new DeviceMessage();
        m.setDeviceId(GATEWAY_ID);
        m.setServiceName(service);
        m.setActionName(action);
        m.setType(type);
        m.setLevel(MessageLevel.INFO);
        m.setRequestId(UUID.randomUUID().toString());
        m.setDate(new Date());
        m.setValidityTime(-1);
        return m;
    }

    public DeviceMessage send(DeviceMessage m) throws Exception {
        if (link != null) {
            link.send(m);
            return m;
        }
        client.publish(GATEWAY_ID, MessageHelper.toJson(m).getBytes(StandardCharsets.UTF_8), 1, false);
        return m;
    }

    /** Sends and waits for the answer with the same requestId. */
    public DeviceMessage call(DeviceMessage m) throws Exception {
        send(m);
        DeviceMessage answer = await(r -> m.getRequestId().equals(r.getRequestId()) && r.getType() == MessageType.RESPONSE, 10000);
        if (answer == null) {
            throw new AssertionError("no answer to " + m);
        }
        return answer;
    }

    public DeviceMessage call(String service, String action, MessageType type, String... keyValues) throws Exception {
        DeviceMessage m = message(service, action, type);
        for (int i = 0; i < keyValues.length; i += 2) {
            m.getValues().put(keyValues[i], keyValues[i + 1]);
        }
        return call(m);
    }

    /** First received message matching, removed from the received list; null after the timeout. */
    public DeviceMessage await(Predicate<DeviceMessage> filter, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (DeviceMessage m : received) {
                if (filter.test(m)) {
                    received.remove(m);
                    return m;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** When the test client received the message. */
    public long arrival(DeviceMessage m) {
        return arrivals.get(m);
    }

    @Override
    public void close() throws Exception {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
        // the agent's receiver stops before the server's side is gone, so that it meets no failure
        reset();
        if (link != null) {
            link.close();
        }
    }

    /**
     * Drops the agent's singletons: stops the running subscriptions and the HTTP receiver's polling,
     * lets a network retry under way end while the connection is still there (a later one would
     * reach the next agent's managers), stops the MQTT(S) connectors' clients, then clears each manager's instance and implementation name, so
     * that the next launcher (LaunchAgent, or another test's) sets them up again.
     */
    public static void reset() throws Exception {
        SubscriptionManager subscriptions = (SubscriptionManager) instance(SubscriptionManager.class);
        if (subscriptions != null) {
            for (String id : subscriptions.getSubscriptionIds()) {
                subscriptions.get(id).stop();
            }
        }
        GatewayManager gateway = (GatewayManager) instance(GatewayManager.class);
        if (gateway != null && gateway.getReceiverImpl() instanceof TimerTask) {
            ((TimerTask) gateway.getReceiverImpl()).cancel();
        }
        NetworkManager network = (NetworkManager) instance(NetworkManager.class);
        if (network != null) {
            // no new retry; one under way ends within its wait (network.timeToWaitAfterFailures) and reconnect
            network.setNetworkAccessor(null);
            long end = System.currentTimeMillis() + 15000;
            while ((flag("waiting") || flag("trying")) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        MqttConnector connector = (MqttConnector) instance(MqttConnector.class);
        MqttsConnector secure = (MqttsConnector) instance(MqttsConnector.class);
        for (MqttClient c : new MqttClient[] {connector != null ? connector.getClient() : null, secure != null ? secure.getClient() : null}) {
            if (c != null) {
                try {
                    c.disconnectForcibly(100, 100);
                    c.close();
                } catch (Exception e) {
                    // already gone
                }
            }
        }
        // the STOMP client's connection ends with its broker; the IoT Hub client's never opens here
        for (Class<?> c : new Class<?>[] {MqttConnector.class, MqttsConnector.class, StompConnector.class, IoTHubConnector.class}) {
            field(c, "instance").set(null, null);
        }
        for (Class<?> c : new Class<?>[] {SubscriptionManager.class, EndDeviceManager.class, GatewayManager.class,
                NetworkManager.class, ConfigurationManager.class}) {
            field(c, "instance").set(null, null);
            // a thread left from the run (e.g. the network manager's resend) then builds nothing
            field(c, "implementationName").set(null, null);
        }
        field(DefaultNetworkManagerImpl.class, "waiting").set(null, false);
        field(DefaultNetworkManagerImpl.class, "trying").set(null, false);
        LaunchAgent.setCurrentStatus("running");
    }

    private static boolean flag(String name) throws Exception {
        return (Boolean) field(DefaultNetworkManagerImpl.class, name).get(null);
    }

    private static Object instance(Class<?> c) throws Exception {
        return field(c, "instance").get(null);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
