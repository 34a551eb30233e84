package com.ralmevio.eobject.backend.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralmevio.eobject.backend.core.eobjectservice.EObjectServiceCaller;
import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.core.model.enums.DeviceStatus;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EObjectServer;

/**
 * The agent's local servers, switched on by their settings (jetty.server.start,
 * watchDogListener.start), and its calls to the e-object server stand-in.
 */
public class AgentWebServiceTest {

    /** An event-driven gateway service, as a device plug-in would name in gateway.xml: it sends an event when value exceeds the subscription's threshold. */
    public static final class Sensor implements GatewayService {
        public boolean hasAction(String actionName) {
            return "measure".equals(actionName);
        }

        public void checkActionArgumentsAvailability(String actionName, MessageType type, Map<String, String> values)
                throws CheckArgumentException {
        }

        public SubscriptionType getSubscriptionType(String actionName) {
            return SubscriptionType.EVENT_DRIVEN_SUBSCRIPTION;
        }

        public List<DeviceMessage> run(DeviceMessage message) {
            return Collections.emptyList();
        }

        public long getPeriodInMillisecond(String actionName, Map<String, String> values) {
            return -1;
        }

        public boolean hasToSendEvent(String actionName, Map<String, String> newValues, Map<String, String> subscriptionValues) {
            return Integer.parseInt(newValues.get("value")) > Integer.parseInt(subscriptionValues.get("threshold"));
        }
    }

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static MosquittoBroker broker;
    private static EObjectServer server;
    private static AgentRunner agent;
    private static int jettyPort;
    private static int watchDogPort;

    @BeforeClass
    public static void start() throws Exception {
        broker = new MosquittoBroker().start();
        server = new EObjectServer(0);
        server.start();
        jettyPort = freePort();
        watchDogPort = freePort();
        Map<String, String> settings = new HashMap<>();
        settings.put("server.eobject.url", server.getUrl());
        settings.put("jetty.server.start", "true");
        settings.put("jetty.server.port", String.valueOf(jettyPort));
        settings.put("watchDogListener.start", "true");
        settings.put("watchDogListener.port", String.valueOf(watchDogPort));
        agent = new AgentRunner(tmp.getRoot(), broker.getPort(), settings);
        agent.editGateway("</gateway>", "<services><implementation>" + Sensor.class.getName()
                + "</implementation><name>sensor</name><actions><name>measure</name></actions></services></gateway>");
        agent.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
        server.stop();
        broker.close();
    }

    @Test
    public void webServiceAddsEndDevicesAndSendsEvents() throws Exception {
        assertEquals(405, http("GET", "/addEndDevice", ""));
        assertEquals(200, http("POST", "/addEndDevice", "<endDevice><id>pipette-7</id><friendlyName>old</friendlyName></endDevice>"));
        assertEquals(200, http("POST", "/addEndDevice", "<endDevice><id>pipette-7</id><friendlyName>P7</friendlyName></endDevice>"));
        String saved = agent.read("gateway.xml");
        assertEquals(saved.indexOf("<id>pipette-7</id>"), saved.lastIndexOf("<id>pipette-7</id>"));
        assertTrue(saved.contains("<friendlyName>P7</friendlyName>") && !saved.contains("<friendlyName>old</friendlyName>"));
        assertTrue(server.getGateway(AgentRunner.GATEWAY_ID).contains("<friendlyName>P7</friendlyName>"));
        assertEquals(406, http("POST", "/addEndDevice", "<endDevice><friendlyName>no id</friendlyName></endDevice>"));
        assertEquals(400, http("POST", "/addEndDevice", "<endDevice>"));

        DeviceMessage subscription = AgentRunner.message("sensor", "measure", MessageType.SUBSCRIPTION);
        subscription.getValues().put("threshold", "10");
        assertNull(agent.call(subscription).getValues().get("error_code"));
        String path = "/" + AgentRunner.GATEWAY_ID + "/sensor/measure";
        assertEquals(200, http("POST", path, "<dataSet><data><name>value</name><value>5</value></data></dataSet>"));
        assertEquals(200, http("POST", path, "<dataSet><data><name>value</name><value>12</value></data></dataSet>"));
        DeviceMessage event = agent.await(m -> m.getType() == MessageType.EVENT
                && subscription.getRequestId().equals(m.getRequestId()), 5000);
        assertNotNull(event);
        assertEquals("12", event.getValues().get("value"));
        assertEquals("sensor", event.getServiceName());
        assertNull("no event under the threshold", agent.await(m -> m.getType() == MessageType.EVENT && "sensor".equals(m.getServiceName()), 300));
        assertEquals(417, http("POST", "/sensor/measure", "<dataSet/>"));
        assertEquals(500, http("POST", path, "<dataSet>"));
    }

    @Test
    public void watchdogAnswersOkToEachLine() throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), watchDogPort)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("alive?\nstill there?\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("OK", in.readLine());
            assertEquals("OK", in.readLine());
        }
    }

    @Test
    public void eObjectServerCallsReachTheServer() throws Exception {
        assertEquals(EObjectServer.VERSION, EObjectServiceCaller.getVersion());
        assertTrue(EObjectServiceCaller.getTime(2000).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        EObjectServiceCaller.updateGatewayStatus(DeviceStatus.UPGRADING);
        assertEquals("UPGRADING", server.getStatus(AgentRunner.GATEWAY_ID));
        try {
            EObjectServiceCaller.updateGatewayStatus(DeviceStatus.DISABLED);
            fail("only ACTIVE and UPGRADING are sent");
        } catch (IOException expected) {
        }
        EObjectServiceCaller.updateGatewayStatus(DeviceStatus.ACTIVE);
        assertEquals("ACTIVE", server.getStatus(AgentRunner.GATEWAY_ID));
        EObjectServiceCaller.updateGatewayWithXML();
        assertTrue(server.getGateway(AgentRunner.GATEWAY_ID).contains("<softwareName>e-object-agent</softwareName>"));
        EObjectServiceCaller.updateGatewayAttributes();
        Map<String, String> attributes = server.getAttributes(AgentRunner.GATEWAY_ID);
        assertEquals("Pipette gateway", attributes.get("general/friendlyName"));
        assertEquals("1.0", attributes.get("general/softwareVersion"));
        assertFalse("id may not be updated remotely", attributes.containsKey("general/id"));
        for (EObjectServer.Call call : server.getCalls()) {
            assertEquals("gateway", call.login);
        }
    }

    private static int http(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + jettyPort + path).openConnection();
        c.setRequestMethod(method);
        if ("POST".equals(method)) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
