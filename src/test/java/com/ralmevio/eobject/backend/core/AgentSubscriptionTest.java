/*
 * Runs the agent against a mosquitto broker and an EObjectServer, checking a heartBeat
 * subscription through its whole life and the storing of messages while the broker is down. setUp
 * builds a fresh broker, server and AgentRunner for each test, and tearDown closes the agent
 * first. Assertions rest on the event dates the agent sets and on subscriptions.json and
 * messages.json in its work directory.
 */
package com.ralmevio.eobject.backend.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ralmevio.eobject.backend.core.tools.DeviceMessageWrapper;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EObjectServer;

/** Periodic heartBeat subscriptions and store-and-forward, over a real mosquitto. */
public class AgentSubscriptionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MosquittoBroker broker;
    private EObjectServer server;
    private AgentRunner agent;

    @Before
    public void setUp() throws Exception {
        broker = new MosquittoBroker().start();
        server = new EObjectServer(0);
        server.start();
        Map<String, String> settings = new HashMap<>();
        settings.put("server.eobject.url", server.getUrl());
        // Sets the wait after a network failure to 1000 ms, well within the 15 s the second test
        // allows for resent events.
        settings.put("network.timeToWaitAfterFailures", "1000");
        // FATAL messages are stored on disk, at most 2 kept; INFO messages are not persistent, at
        // most 5 kept.
        settings.put("communication.config",
                "[{\"level\":\"FATAL\",\"numberKept\":2,\"persistent\":true},{\"level\":\"INFO\",\"numberKept\":5,\"persistent\":false}]");
        agent = new AgentRunner(tmp.getRoot(), broker.getPort(), settings);
        // String.replace changes every <value>60</value> in gateway.xml to 1.
        agent.editGateway("<value>60</value>", "<value>1</value>");
    }

    @After
    public void tearDown() throws Exception {
        agent.close();
        server.stop();
        broker.close();
    }

    @Test
    public void heartBeatSubscribeRenewUnsubscribeAndComeBackAtStart() throws Exception {
        agent.start();
        DeviceMessage subscription = AgentRunner.message("notification", "heartBeat", MessageType.SUBSCRIPTION);
        subscription.getValues().put("period", "1");
        assertNull(agent.call(subscription).getValues().get("error_code"));
        long gap = gapBetweenTwoEvents(subscription.getRequestId(), 0);
        // With period 1, the two event dates must lie 950 to 1899 ms apart, leaving room for
        // scheduling jitter.
        assertTrue("gap " + gap, gap >= 950 && gap < 1900);
        // The subscription is saved in subscriptions.json under its requestId.
        assertTrue(read(new File(agent.workDir, "subscriptions.json")).contains(subscription.getRequestId()));

        DeviceMessage renewal = AgentRunner.message("notification", "heartBeat", MessageType.RENEWAL);
        // A renewal names its subscription by reusing that requestId.
        renewal.setRequestId(subscription.getRequestId());
        renewal.getValues().put("period", "2");
        assertNull(agent.call(renewal).getValues().get("error_code"));
        long renewed = System.currentTimeMillis();
        // Only events dated after the renewal count, so a last 1 s event is skipped; period 2 then
        // needs a gap of at least 1950 ms.
        gap = gapBetweenTwoEvents(subscription.getRequestId(), renewed);
        assertTrue("gap " + gap, gap >= 1950);

        // the next start brings the subscription back from subscriptions.json
        agent.start();
        long restarted = System.currentTimeMillis();
        // An event dated after the restart shows the subscription came back from the file.
        assertNotNull(agent.await(m -> isEvent(m, subscription.getRequestId(), restarted), 3000));

        DeviceMessage unsubscription = AgentRunner.message("notification", "heartBeat", MessageType.UNSUBSCRIPTION);
        unsubscription.setRequestId(subscription.getRequestId());
        assertNull(agent.call(unsubscription).getValues().get("error_code"));
        // The extra 100 ms lets an event already under way pass; any later event fails the test.
        long stopped = System.currentTimeMillis() + 100;
        assertNull(agent.await(m -> isEvent(m, subscription.getRequestId(), stopped), 2500));
        assertFalse(read(new File(agent.workDir, "subscriptions.json")).contains(subscription.getRequestId()));
    }

    @Test
    public void failedMessagesAreKeptPerLevelAndSentWhenTheBrokerIsBack() throws Exception {
        agent.start();
        // a FATAL heartBeat beside the auto-start INFO one
        DeviceMessage fatal = AgentRunner.message("notification", "heartBeat", MessageType.SUBSCRIPTION);
        fatal.setLevel(MessageLevel.FATAL);
        fatal.getValues().put("period", "1");
        assertNull(agent.call(fatal).getValues().get("error_code"));

        broker.stop();
        long down = System.currentTimeMillis();
        // only the persistent level is in the file, cut to its numberKept: the newest FATAL events
        List<DeviceMessage> kept = stored();
        // Rereads messages.json every 100 ms for up to 10 s, until it holds exactly 2 messages,
        // all dated over 1 s after the broker stopped, so older FATAL events were dropped.
        for (long end = down + 10000; !(kept.size() == 2 && kept.stream().allMatch(m -> m.getDate().getTime() > down + 1000))
                && System.currentTimeMillis() < end; kept = stored()) {
            Thread.sleep(100);
        }
        assertEquals(2, kept.size());
        for (DeviceMessage m : kept) {
            assertEquals(MessageLevel.FATAL, m.getLevel());
            assertEquals(fatal.getRequestId(), m.getRequestId());
            assertTrue(m.getDate().getTime() > down + 1000);
        }

        broker.start();
        // Reconnects the test client, whose connection ended with the broker.
        agent.connect();
        // the events that failed come late, once the agent is connected again
        assertNotNull(agent.await(m -> isEvent(m, fatal.getRequestId(), down) && agent.arrival(m) - m.getDate().getTime() > 1000, 15000));
        assertNotNull(agent.await(m -> isEvent(m, "heartBeat-auto", down) && agent.arrival(m) - m.getDate().getTime() > 1000, 5000));
        // Waits up to 10 s for messages.json to empty once the stored events are sent.
        for (int i = 0; i < 100 && !stored().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(stored().isEmpty());
    }

    /** Content of messages.json (read again while the agent is rewriting it). */
    private List<DeviceMessage> stored() throws Exception {
        // Gson throws JsonSyntaxException on a half-written file; the loop retries up to 50 times,
        // 10 ms apart.
        DeviceMessageWrapper wrapper = null;
        for (int i = 0; i < 50 && wrapper == null; i++) {
            try {
                wrapper = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()
                        .fromJson(read(new File(agent.workDir, "messages.json")), DeviceMessageWrapper.class);
            } catch (JsonSyntaxException partlyWritten) {
            }
            Thread.sleep(wrapper == null ? 10 : 0);
        }
        return wrapper.getDeviceMessages();
    }

    private long gapBetweenTwoEvents(String requestId, long after) throws InterruptedException {
        // Takes the first event at or after the given time, then one dated at least 1 ms later.
        DeviceMessage first = agent.await(m -> isEvent(m, requestId, after), 3000);
        assertNotNull(first);
        DeviceMessage second = agent.await(m -> isEvent(m, requestId, first.getDate().getTime() + 1), 3000);
        assertNotNull(second);
        // The gap comes from the agent's event dates, so broker delay does not enter it.
        return second.getDate().getTime() - first.getDate().getTime();
    }

    private static boolean isEvent(DeviceMessage m, String requestId, long after) {
        return m.getType() == MessageType.EVENT && requestId.equals(m.getRequestId()) && m.getDate().getTime() >= after;
    }

    private static String read(File f) throws Exception {
        // A missing file reads as "", so the contains checks give false instead of throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }
}
