package com.ralmevio.eobject.backend.core;

import static com.ralmevio.eobject.backend.core.AgentRunner.GATEWAY_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralmevio.eobject.backend.core.launch.LaunchAgent;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EObjectServer;

/** Start of the agent, its gateway services and its error answers, over a real mosquitto. */
public class LaunchAgentTest {

    static final String END_DEVICE = "<devices><id>pipette-1</id><status>ACTIVE</status></devices>";

    private static MosquittoBroker broker;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EObjectServer server;
    private AgentRunner agent;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new MosquittoBroker().start();
    }

    @AfterClass
    public static void stopBroker() {
        broker.close();
    }

    @Before
    public void setUp() throws Exception {
        server = new EObjectServer(0);
        server.start();
        Map<String, String> settings = new HashMap<>();
        settings.put("server.eobject.url", server.getUrl());
        agent = new AgentRunner(tmp.getRoot(), broker.getPort(), settings);
        agent.editGateway("<value>60</value>", "<value>1</value>");
        agent.editGateway("</gateway>", END_DEVICE + "</gateway>");
    }

    @After
    public void tearDown() throws Exception {
        agent.close();
        server.stop();
    }

    @Test
    public void startChecksArgumentsProvisionsOnceAndStartsEveryPart() throws Exception {
        File none = new File(tmp.getRoot(), "none");
        for (String[] args : new String[][] {{agent.configDir.getPath()}, {none.getPath(), agent.workDir.getPath()}}) {
            try {
                new LaunchAgent().extractArgs(args);
                fail("accepted " + String.join(" ", args));
            } catch (RuntimeException expected) {
            }
        }

        agent.start();

        // first run: the gateway is provisioned with its XML, under the agent's login
        assertEquals(1, server.getCalls("POST", "/api/provisioning/basic/provision").size());
        assertEquals("gateway", server.getCalls().get(0).login);
        assertTrue(server.getGateway(GATEWAY_ID).contains("<name>notification</name>"));
        // the status file is written
        File status = new File(tmp.getRoot(), "status");
        for (int i = 0; i < 100 && !status.exists(); i++) {
            Thread.sleep(50);
        }
        assertEquals("running", new String(Files.readAllBytes(status.toPath())));
        // the auto-start heartBeat runs, is kept in subscriptions.json and leaves gateway.xml
        assertNotNull(agent.await(m -> "heartBeat-auto".equals(m.getRequestId()) && m.getType() == MessageType.EVENT, 5000));
        assertTrue(new String(Files.readAllBytes(new File(agent.workDir, "subscriptions.json").toPath())).contains("heartBeat-auto"));
        assertFalse(agent.read("gateway.xml").contains("heartBeat-auto"));
        // a message to the end device goes through the end device manager (it holds no service)
        DeviceMessage toDevice = AgentRunner.message("network", "ping", MessageType.REQUEST);
        toDevice.setDeviceId("pipette-1");
        DeviceMessage answer = agent.call(toDevice);
        assertEquals("404", answer.getValues().get("error_code"));
        assertEquals("service not found", answer.getValues().get("error_message"));

        // next start: no second provisioning
        agent.start();
        assertEquals(1, server.getCalls("POST", "/api/provisioning/basic/provision").size());
    }

    @Test
    public void gatewayServicesAnswer() throws Exception {
        agent.start();

        DeviceMessage configuration = agent.call("configuration", "getConfiguration", MessageType.REQUEST);
        assertEquals("******", configuration.getValues().get("agent.password"));
        assertEquals("127.0.0.1", configuration.getValues().get("broker.url"));

        DeviceMessage set = agent.call("configuration", "setConfiguration", MessageType.REQUEST,
                "propertyName", "network.timeToWaitAfterFailures", "propertyValue", "2500");
        assertNull(set.getValues().get("error_code"));
        assertTrue(agent.read("agent-cfg.properties").contains("network.timeToWaitAfterFailures=2500"));
        assertEquals("400", agent.call("configuration", "setConfiguration", MessageType.REQUEST,
                "propertyName", "no.such.key", "propertyValue", "1").getValues().get("error_code"));
        assertEquals("400", agent.call("configuration", "setConfiguration", MessageType.REQUEST,
                "propertyName", "broker.url", "propertyValue", " ").getValues().get("error_code"));

        DeviceMessage updated = agent.call("manageAttributeService", "updateAttribute", MessageType.REQUEST, "attributesToUpdate",
                "{\"deviceAttributes\":[{\"group\":\"general\",\"name\":\"friendlyName\",\"value\":\"Bench 2\"},"
                        + "{\"group\":\"network\",\"name\":\"location\",\"value\":\"room 12\"}]}");
        assertTrue(updated.getValues().get("updatedAttributes").contains("Bench 2"));
        assertTrue(updated.getValues().get("updatedAttributes").contains("room 12"));
        String gateway = agent.read("gateway.xml");
        assertTrue(gateway.contains("<friendlyName>Bench 2</friendlyName>"));
        assertTrue(gateway.contains("<value>room 12</value>"));

        DeviceMessage deleted = agent.call("manageEndDeviceService", "deleteEndDevice", MessageType.REQUEST, "endDeviceId", "pipette-1");
        assertEquals("pipette-1", deleted.getValues().get("endDeviceId"));
        assertFalse(agent.read("gateway.xml").contains("pipette-1"));

        DeviceMessage pong = agent.call("network", "ping", MessageType.REQUEST);
        assertEquals(MessageLevel.INFO, pong.getLevel());
        assertTrue(pong.getValues().isEmpty());
    }

    @Test
    public void errorsAreAnswered() throws Exception {
        agent.start();

        DeviceMessage toNobody = AgentRunner.message("network", "ping", MessageType.REQUEST);
        toNobody.setDeviceId("nobody");
        DeviceMessage unknownDevice = agent.call(toNobody);
        assertEquals(MessageLevel.FATAL, unknownDevice.getLevel());
        assertEquals("404", unknownDevice.getValues().get("error_code"));

        assertError("404", "service not found", agent.call("nosuch", "ping", MessageType.REQUEST));
        assertError("404", "action not found", agent.call("network", "nosuch", MessageType.REQUEST));
        assertEquals("400", agent.call("notification", "heartBeat", MessageType.SUBSCRIPTION, "period", "0").getValues().get("error_code"));
        assertEquals("403", agent.call("notification", "heartBeat", MessageType.REQUEST).getValues().get("error_code"));

        DeviceMessage subscription = AgentRunner.message("notification", "heartBeat", MessageType.SUBSCRIPTION);
        subscription.getValues().put("period", "30");
        assertNull(agent.call(subscription).getValues().get("error_code"));
        assertError("500", "subscription already exists", agent.call(subscription));
        assertError("500", "subscription not found", agent.call("notification", "heartBeat", MessageType.UNSUBSCRIPTION));
    }

    private static void assertError(String code, String text, DeviceMessage answer) {
        assertEquals(MessageLevel.FATAL, answer.getLevel());
        assertEquals(code, answer.getValues().get("error_code"));
        assertEquals(text, answer.getValues().get("error_message"));
    }
}
