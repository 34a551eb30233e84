/*
 * Runs the VirtualGateway plug-in in a CordovaHost under Robolectric and calls it the way
 * JavaScript would, with one callback id per action, while an EObjectServer answers its HTTP calls
 * and VirtualGatewayIoTHub both delivers requests to the gateway and records what it publishes.
 * Before each test the manager singletons are cleared, a new server is started and a new host is
 * created. The test then waits until the onload gateway answers isRunning with true and is pointed
 * at that server. Results are checked in three places: the callback answer, the server's devices
 * and attributes, and the list of published DeviceMessages. The published list is polled with
 * waitFor because much of it appears only after the action has been answered.
 */
package com.ralmevio.velnotia.api;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.EndDeviceManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageType;
import com.ralmevio.velnotia.api.managers.DatabaseManager;
import com.ralmevio.velnotia.api.managers.DownloadManager;
import com.ralmevio.velnotia.api.managers.MessageManager;
import com.ralmevio.velnotia.api.managers.impl.ConfigurationManagerImpl;
import com.ralmevio.velnotia.api.managers.impl.GatewayManagerImpl;
import com.ralmevio.velnotia.api.managers.impl.NetworkManagerImpl;
import com.ralmevio.velnotia.api.managers.impl.SubscriptionManagerImpl;
import com.ralmevio.velnotia.api.messaging.impl.IoTHubConnector;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import host.CordovaHost;
import standin.EObjectServer;
import standin.VirtualGatewayIoTHub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VirtualGateway plug-in in the Cordova host, with the e-object server stand-in, and IoT Hub
 * messages handed to the gateway's connector.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualGatewayTest {

    /**
     * Id of the gateway itself: heartbeats and gateway-level requests carry it as deviceId.
     */
    private static final String GW = "virtualgateway-1";
    /**
     * Upper limit in milliseconds on every wait: for the gateway to start, for a callback, and for
     * waitFor conditions.
     */
    private static final long WAIT = 10000;

    private EObjectServer server;
    private CordovaHost host;
    /**
     * Counter appended to action names so each exec call has its own callback id.
     */
    private int callbacks;

    @Before
    public void startGateway() throws Exception {
        // the managers are singletons: each test starts a new gateway, as a new app would
        for (Class<?> c : Arrays.asList(GatewayManager.class, ConfigurationManager.class, NetworkManager.class,
                EndDeviceManager.class, SubscriptionManager.class, IoTHubConnector.class, DatabaseManager.class,
                MessageManager.class, DownloadManager.class)) {
            // Nulling the static field makes the next getInstance build a new object instead of
            // returning the previous test's one.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Cleared as well, so the wait in incomingSetDataReachesTheSubscribedCallback sees a task
        // set up by its own subscribeMessage rather than a leftover.
        ReflectionHelpers.setStaticField(MessageManager.class, "messageTask", null);
        server = new EObjectServer(0);
        server.start();
        host = new CordovaHost();
        // awaitGateway polls isRunning until it reads true and then writes the server URL into
        // server.eobject.url. The gateway therefore talks to this test's server only after it is
        // running.
        assertTrue(host.awaitGateway(server.getUrl(), WAIT));
    }

    @After
    public void stopGateway() {
        // Iterates over a copy of the ids, so the loop does not depend on whether stop() changes
        // the collection it came from. Each subscription is stopped before the server goes down.
        for (String id : new ArrayList<>(SubscriptionManager.getInstance().getSubscriptionIds())) {
            SubscriptionManager.getInstance().get(id).stop();
        }
        server.stop();
    }

    @Test
    public void startSetsTheManagersAndRunsTheHeartBeat() throws Exception {
        assertTrue(ConfigurationManager.getInstance() instanceof ConfigurationManagerImpl);
        assertTrue(NetworkManager.getInstance() instanceof NetworkManagerImpl);
        assertTrue(GatewayManager.getInstance() instanceof GatewayManagerImpl);
        assertTrue(SubscriptionManager.getInstance() instanceof SubscriptionManagerImpl);
        assertEquals(GW, GatewayManager.getInstance().getGateway().getId());
        // The heartbeat's periodic subscription id is the gateway id followed by "-heartBeat".
        assertTrue(SubscriptionManager.getInstance().getPeriodicSubscriptionIds().contains(GW + "-heartBeat"));
        // Waits for at least one heartBeat from the gateway to be published, not for a fixed
        // count.
        assertTrue(waitFor(() -> !published(GW, "heartBeat").isEmpty(), WAIT));
        DeviceMessage beat = published(GW, "heartBeat").get(0);
        assertEquals(MessageType.EVENT, beat.getType());
        assertEquals("35", beat.getValues().get("sdkversion"));
    }

    @Test
    public void dataAndEventsAreStoredThenSentToTheDeviceSubscriptions() throws Exception {
        // createEvents answers a JSON array with 4 events, which is then pushed unchanged for A1.
        String events = text(exec("createEvents"));
        assertEquals(4, new JSONArray(events).length());
        assertEquals("OK", text(exec("pushEvents", "A1", "MF_BUTTON", events)));
        assertEquals("OK", text(exec("pushData", "A1", "MF_BUTTON", "[[\"SERIAL_NUMBER\",\"A0\"],[\"LAST_SERVICE_DATE\",\"x\"]]")));
        assertEquals("OK", text(exec("pushData", "A1", "MF_BUTTON", "[[\"SERIAL_NUMBER\",\"A1\"],[\"LAST_SERVICE_DATE\",\"2024-01-02T03:04:05.000Z\"]]")));
        // one row per key: a merge updates its row
        assertEquals(2, DatabaseManager.mPipetteRowDao.findPipetteRowBySerial("A1").length());
        // the second event has no date: it is stored with the current one
        assertEquals("OK", text(exec("pushEvents", "P1", "PIPETMAN",
                "[{\"userID\":7,\"applicationID\":2,\"firmwareVersion\":\"V2\",\"date\":\"2024-01-02T03:04:05.000Z\",\"codeError\":\"E0\",\"eventDuration\":5,\"event\":\"aspirate\"},"
                        + "{\"userID\":7,\"applicationID\":2,\"firmwareVersion\":\"V2\",\"codeError\":\"E1\",\"eventDuration\":6,\"event\":\"dispense\"}]")));

        // A1 is unknown to the server: provisioned from endDevice-button.json, then its data are sent
        assertEquals("OK", text(exec("sendData", "A1", "MF_BUTTON")));
        // The server knows A1 as soon as sendData has answered. The messages that follow are
        // awaited.
        assertNotNull(server.getDevice("A1"));
        assertTrue(waitFor(() -> published("A1", "getData").size() == 1, WAIT));
        Map<String, String> data = published("A1", "getData").get(0).getValues();
        assertEquals("A1", data.get("SERIAL_NUMBER"));
        assertEquals(GW, data.get("gatewayId"));
        // The request id is deviceId_actionName, here "A1_getData".
        assertEquals("A1_getData", published("A1", "getData").get(0).getRequestId());
        // statuses collects the "status" value of each getStatus message, so this checks that both
        // the CREATED and the READING_DATA statuses were sent in any order.
        assertTrue(waitFor(() -> statuses("A1").containsAll(Arrays.asList("CREATED", "READING_DATA")), WAIT));
        // Server attributes are keyed "group/name", so the pushed SERIAL_NUMBER is found under
        // "PIPETTE/SERIAL_NUMBER".
        assertTrue(waitFor(() -> "A1".equals(server.getAttributes("A1").get("PIPETTE/SERIAL_NUMBER")), WAIT));
        // After the data have been sent, no stored row is left for serial A1.
        assertEquals(0, DatabaseManager.mPipetteRowDao.findPipetteRowBySerial("A1").length());

        assertEquals("OK", text(exec("sendEvents", "A1", "MF_BUTTON")));
        // 4 getEvents messages, one for each event returned by createEvents.
        assertTrue(waitFor(() -> published("A1", "getEvents").size() == 4, WAIT));
        assertEquals("OK", text(exec("sendEvents", "P1", "PIPETMAN")));
        // 2 messages for P1, so the event stored without a date is sent as well.
        assertTrue(waitFor(() -> published("P1", "getEvents").size() == 2, WAIT));
        List<String> codes = new ArrayList<>();
        for (DeviceMessage m : published("P1", "getEvents")) {
            // The codeError of each pushed event comes out under the key pipettingCodeError.
            codes.add(m.getValues().get("pipettingCodeError"));
        }
        assertTrue(codes.containsAll(Arrays.asList("E0", "E1")));

        // rows are cleared once sent
        assertEquals("OK", text(exec("sendEvents", "A1", "MF_BUTTON")));
        assertEquals("OK", text(exec("sendData", "A1", "MF_BUTTON")));
        // waitFor cannot wait for nothing to happen, so a fixed pause lets any extra message
        // arrive before the counts are checked unchanged: still 4 events and 1 data message.
        Thread.sleep(300);
        assertEquals(4, published("A1", "getEvents").size());
        assertEquals(1, published("A1", "getData").size());
    }

    @Test
    public void synchronizeKnownAndUnknownDevicesAndTheirFirmware() throws Exception {
        server.putDevice(knownDevice("K1"));
        server.addFirmware("MF_BUTTON", "MFBUTTON", "V2", "mf-V2.hex", ":00000001FF\n");

        // K1 is known to the server and reports firmware V1, while the server offers V2 for
        // MF_BUTTON/MFBUTTON.
        JsonObject known = JsonParser.parseString(text(exec("synchronize", "K1", "MF_BUTTON", "V1"))).getAsJsonObject();
        assertEquals("K1", known.get("id").getAsString());
        // synchronize writes the reported version to the server under "general/firmwareVersion".
        assertEquals("V1", server.getAttributes("K1").get("general/firmwareVersion"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(":00000001FF\n", Files.readString(new File(downloads, "MF_BUTTON/MFBUTTON/mf-V2.hex").toPath()));
        assertTrue(waitFor(() -> statuses("K1").contains("CONNECTING"), WAIT));

        JsonObject unknown = JsonParser.parseString(text(exec("synchronize", "U1", "PIPETMAN", "V1"))).getAsJsonObject();
        // An unknown PIPETMAN is created with the friendly name "Pipetman U1", made from the model
        // and the id.
        assertEquals("Pipetman U1", unknown.get("friendlyName").getAsString());
        assertEquals("PIPETMAN", server.getDevice("U1").get("modelName").getAsString());
        assertTrue(waitFor(() -> statuses("U1").contains("CREATED"), WAIT));

        assertEquals("OK", text(exec("checkFirmwareVersion", "K1", "V2")));
        assertEquals("V2", server.getAttributes("K1").get("general/firmwareVersion"));
        // An id that was never synchronized is answered with the text "Device not connected"
        // instead of an error status.
        assertEquals("Device not connected", text(exec("checkFirmwareVersion", "X9", "V1")));

        // addFirmware answers the URL the file is served from. That URL is passed to
        // downloadFirmware.
        String url = server.addFirmware("MF_BUTTON", "MFBUTTON", "V3", "mf-V3.hex", ":00000001FF\n");
        // downloadFirmware answers the absolute path of the saved file, in the same Downloads
        // layout that synchronize uses.
        String path = text(exec("downloadFirmware", "K1", url));
        assertEquals(new File(downloads, "MF_BUTTON/MFBUTTON/mf-V3.hex").getAbsolutePath(), path);
        // a failed download gives no path
        assertEquals("", text(exec("downloadFirmware", "K1", server.getUrl() + "/firmware/none/mf-V4.hex")));
        // The failed download leaves no file behind.
        assertFalse(new File(downloads, "MF_BUTTON/MFBUTTON/mf-V4.hex").exists());
    }

    @Test
    public void serverVersionTimeFilesStopAndUnknownAction() throws Exception {
        // getVersion forwards the server's VERSION as text.
        assertEquals(EObjectServer.VERSION, text(exec("getVersion")));
        // getTime is UTC with milliseconds, for example 2024-01-02T03:04:05.000Z.
        assertTrue(text(exec("getTime")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));

        // saveGateway writes virtualgateway.json into the app's files directory, which deleteFiles
        // then removes.
        GatewayManager.getInstance().saveGateway();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "virtualgateway.json");
        assertTrue(file.exists());
        assertEquals("OK", text(exec("deleteFiles")));
        assertFalse(file.exists());

        // An action the plug-in does not know gets INVALID_ACTION, not an error text.
        assertEquals(PluginResult.Status.INVALID_ACTION, exec("fly").status);

        assertEquals(PluginResult.Status.OK, exec("stopVirtualGateway").status);
        // isRunning answers the text "false" once the gateway has been stopped.
        assertEquals("false", text(exec("isRunning")));
    }

    @Test
    public void startRunsAStoppedGatewayAgain() throws Exception {
        // a running gateway is only answered: its network receiver is not registered a second time
        assertEquals(PluginResult.Status.OK, exec("startVirtualGateway").status);
        // Starting a gateway that is already running still answers OK, and exactly one receiver
        // for CONNECTIVITY_ACTION is registered.
        assertTrue(waitFor(() -> networkReceivers() == 1, WAIT));

        exec("stopVirtualGateway");
        assertEquals(PluginResult.Status.OK, exec("startVirtualGateway").status);
        assertEquals("true", text(exec("isRunning")));
        // After a stop and a new start there is still one receiver, so stopping unregistered the
        // first.
        assertEquals(1, networkReceivers());
        // pushData followed by sendData shows that the restarted gateway still sends to the
        // server.
        assertEquals("OK", text(exec("pushData", "R1", "PIPETMAN", "[[\"SERIAL_NUMBER\",\"R1\"]]")));
        assertEquals("OK", text(exec("sendData", "R1", "PIPETMAN")));
        assertTrue(waitFor(() -> published("R1", "getData").size() == 1, WAIT));
        assertEquals("R1", published("R1", "getData").get(0).getValues().get("SERIAL_NUMBER"));
    }

    @Test
    public void aStoppedGatewayCanBeStoppedAgain() throws Exception {
        assertTrue(waitFor(() -> networkReceivers() == 1, WAIT));
        exec("stopVirtualGateway");
        // A second stop in a row still answers OK.
        assertEquals(PluginResult.Status.OK, exec("stopVirtualGateway").status);
        // a restarted gateway stops as the first time
        exec("startVirtualGateway");
        assertEquals(PluginResult.Status.OK, exec("stopVirtualGateway").status);
        // No CONNECTIVITY_ACTION receiver is left after stopping a restarted gateway.
        assertEquals(0, networkReceivers());
    }

    @Test
    public void anActionOfAGatewayThatIsNotReadyIsAnswered() throws Exception {
        // With no gateway id, the actions are answered with a text and not run.
        GatewayManager.getInstance().getGateway().setId(null);
        assertEquals("VirtualGateway not started", text(exec("synchronize", "K1", "MF_BUTTON", "V1")));
    }

    @Test
    public void synchronizeKeepsTheAccentsOfTheServersNames() throws Exception {
        JsonObject device = knownDevice("K2");
        device.addProperty("friendlyName", "Pipette \u00e9quipe");
        server.putDevice(device);
        JsonObject known = JsonParser.parseString(text(exec("synchronize", "K2", "MF_BUTTON", "V1"))).getAsJsonObject();
        assertEquals("Pipette \u00e9quipe", known.get("friendlyName").getAsString());
    }

    @Test
    public void theAgentLoginGoesToTheConfiguredServerOnly() throws Exception {
        server.putDevice(knownDevice("K1"));
        exec("synchronize", "K1", "MF_BUTTON", "V1");
        // the same machine under another name asks for a login
        EObjectServer other = new EObjectServer(0);
        other.start();
        try {
            // The firmware URL points at a second server. The download is answered with an empty
            // path and that server received no call at all, so no login was sent to it.
            assertEquals("", text(exec("downloadFirmware", "K1", "http://localhost:" + other.getPort() + "/api/firmware/x.hex")));
            assertTrue(other.getCalls().isEmpty());
        } finally {
            other.stop();
        }
    }

    @Test
    public void getVersionOfAServerThatNeverAnswersFails() throws Exception {
        // A backlog of 1 on the loopback address lets the connection open, but nothing ever reads
        // or answers it, so the HTTP call can only end in a timeout or error.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The gateway is pointed at the silent socket instead of the test server.
            ConfigurationManager.getInstance().getConfiguration().put("server.eobject.url", "http://127.0.0.1:" + silent.getLocalPort());
            // The failed call is answered with this text, not with an error status.
            assertEquals("Unable to read/write data", text(exec("getVersion")));
        }
    }

    @Test
    public void incomingSetDataReachesTheSubscribedCallback() throws Exception {
        exec("synchronize", "A1", "MF_BUTTON", "V1");
        // "messages" is the callback that incoming messages are forwarded to. It is not passed
        // through exec, because a first result comes only when a message arrives.
        host.exec("VirtualGateway", "subscribeMessage", "messages", "[]");
        // Until the plug-in has created messageTask, a delivered request could arrive with no
        // callback to forward it to.
        assertTrue(waitFor(() -> ReflectionHelpers.getStaticField(MessageManager.class, "messageTask") != null, WAIT));

        VirtualGatewayIoTHub.deliver(request("A1", "dataService", "setData", "r1", "dataName", "SERIAL_NUMBER", "dataValue", "A1"));
        CordovaHost.Sent sent = host.await("messages", WAIT);
        assertEquals(PluginResult.Status.OK, sent.status);
        // keepCallback stays true so the same JavaScript callback can receive later messages.
        assertTrue(sent.keepCallback);
        JsonObject forwarded = JsonParser.parseString(text(sent)).getAsJsonObject();
        assertEquals("setData", forwarded.get("actionName").getAsString());
        assertEquals("A1", forwarded.getAsJsonObject("values").get("dataValue").getAsString());
        // The gateway also answers the request on the IoT Hub side, marking the value as valid
        // with dataValidation "OK".
        assertTrue(waitFor(() -> "OK".equals(answer("r1").getValues().get("dataValidation")), WAIT));

        // a serial number has at most 8 characters
        VirtualGatewayIoTHub.deliver(request("A1", "dataService", "setData", "r2", "dataName", "SERIAL_NUMBER", "dataValue", "123456789"));
        assertTrue(waitFor(() -> answer("r2") != null, WAIT));
        // The 9-character value is answered with error_code "400".
        assertEquals("400", answer("r2").getValues().get("error_code"));
        // The callback still has one result only, so the rejected value was never forwarded to
        // JavaScript.
        assertEquals(1, host.results("messages").size());
    }

    @Test
    public void incomingGatewayRequestsAreAnswered() throws Exception {
        DeviceMessage subscription = request(GW, "notification", "heartBeat", "hb1", "period", "1");
        // Changing the type turns the heartBeat request into a subscription with period "1".
        subscription.setType(MessageType.SUBSCRIPTION);
        VirtualGatewayIoTHub.deliver(subscription);
        assertTrue(waitFor(() -> answer("hb1") != null, WAIT));
        // The subscription's events carry its request id "hb1". Two of them show that it repeats.
        assertTrue(waitFor(() -> events("hb1") >= 2, WAIT));

        exec("synchronize", "A1", "MF_BUTTON", "V1");
        VirtualGatewayIoTHub.deliver(request(GW, "manageEndDeviceService", "deleteEndDevice", "d1", "endDeviceId", "A1"));
        VirtualGatewayIoTHub.deliver(request(GW, "manageEndDeviceService", "deleteEndDevice", "d2", "endDeviceId", "Z9"));
        assertTrue(waitFor(() -> answer("d1") != null && answer("d2") != null, WAIT));
        // Deleting the synchronized A1 is answered with error_code "500".
        assertEquals("500", answer("d1").getValues().get("error_code"));
        assertEquals("Z9", answer("d2").getValues().get("endDeviceId"));
        // The unknown Z9 is answered with its id and no error_code.
        assertNull(answer("d2").getValues().get("error_code"));

        String url = server.addFirmware("MF_BUTTON", "MFBUTTON", "V5", "mf-V5.hex", ":00000001FF\n");
        VirtualGatewayIoTHub.deliver(request(GW, "pipetteUpdateService", "firmwareUpdate", "f1",
                "imageURL", url, "updateMode", "now", "endDeviceId", "A1"));
        assertTrue(waitFor(() -> answer("f1") != null, WAIT));
        // firmwareUpdate answers firmwareValidation "OK" and saves the file in the same Downloads
        // layout that downloadFirmware uses.
        assertEquals("OK", answer("f1").getValues().get("firmwareValidation"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(new File(downloads, "MF_BUTTON/MFBUTTON/mf-V5.hex").exists());
    }

    @Test
    public void networkChangeSynchronizesTheStoredRows() throws Exception {
        assertEquals("OK", text(exec("pushData", "N1", "PIPETMAN", "[[\"SERIAL_NUMBER\",\"N1\"]]")));
        assertEquals("OK", text(exec("pushEvents", "N1", "PIPETMAN",
                "[{\"userID\":7,\"applicationID\":2,\"firmwareVersion\":\"V2\",\"codeError\":\"E0\",\"eventDuration\":5,\"event\":\"aspirate\"}]")));
        // Pushing alone stores the rows. Nothing is published until a send is triggered.
        assertTrue(published("N1", "getData").isEmpty());

        // A connectivity broadcast reaches the gateway's network receiver. waitFor idles the main
        // looper, where the receiver runs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> published("N1", "getData").size() == 1 && published("N1", "getEvents").size() == 1, WAIT));
        assertEquals("N1", published("N1", "getData").get(0).getValues().get("SERIAL_NUMBER"));
        assertNotNull(server.getDevice("N1"));
        // The broadcast sends both the data and the event, creates N1 on the server and clears its
        // stored row.
        assertEquals(0, DatabaseManager.mPipetteRowDao.findPipetteRowBySerial("N1").length());
    }

    /**
     * Callback ids are the action plus the counter, for example "pushData3". The arguments are
     * sent as a JSON array of strings.
     */
    private CordovaHost.Sent exec(String action, String... args) throws Exception {
        String callbackId = action + (callbacks++);
        host.exec("VirtualGateway", action, callbackId, new JSONArray(Arrays.asList(args)).toString());
        CordovaHost.Sent sent = host.await(callbackId, WAIT);
        // Fails the test when no answer came within WAIT. Actions answered later through other
        // callbacks are not awaited here.
        assertNotNull(action + " answered", sent);
        return sent;
    }

    /** The string a callback was given (results carry it JSON-encoded). */
    private static String text(CordovaHost.Sent sent) throws Exception {
        // Wrapping the message in brackets parses any JSON value. For example, the message
        // "\"OK\"" becomes ["OK"], and element 0 is OK.
        return new JSONArray("[" + sent.message + "]").getString(0);
    }

    /**
     * Checks the condition first, so a true condition returns at once. On timeout it returns false
     * and leaves the assertion to the caller.
     */
    private static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Runs the work posted to the main thread, such as broadcasts and result delivery,
            // which would otherwise never run between checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Selects the published messages of one device and one action name, in the order
     * VirtualGatewayIoTHub returns them.
     */
    private static List<DeviceMessage> published(String deviceId, String action) {
        List<DeviceMessage> list = new ArrayList<>();
        for (DeviceMessage m : VirtualGatewayIoTHub.published()) {
            if (deviceId.equals(m.getDeviceId()) && action.equals(m.getActionName())) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Counts the receivers the application has registered for CONNECTIVITY_ACTION.
     */
    private static int networkReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size();
    }

    private static List<String> statuses(String deviceId) {
        List<String> list = new ArrayList<>();
        for (DeviceMessage m : published(deviceId, "getStatus")) {
            list.add(m.getValues().get("status"));
        }
        return list;
    }

    /** The response the gateway published to a request. */
    private static DeviceMessage answer(String requestId) {
        // Returns the first RESPONSE with that request id, or null while there is none. Events
        // with the same id are skipped.
        for (DeviceMessage m : VirtualGatewayIoTHub.published()) {
            if (requestId.equals(m.getRequestId()) && m.getType() == MessageType.RESPONSE) {
                return m;
            }
        }
        return null;
    }

    /**
     * Counts the EVENT messages with that request id, as sent by a subscription created from that
     * request.
     */
    private static int events(String requestId) {
        int n = 0;
        for (DeviceMessage m : VirtualGatewayIoTHub.published()) {
            if (requestId.equals(m.getRequestId()) && m.getType() == MessageType.EVENT) {
                n++;
            }
        }
        return n;
    }

    /**
     * values holds keys and values in turn, for example "endDeviceId", "A1". An odd count fails
     * with an index error on the last key.
     */
    private static DeviceMessage request(String deviceId, String service, String action, String requestId, String... values) {
        DeviceMessage m = new DeviceMessage();
        m.setDeviceId(deviceId);
        m.setServiceName(service);
        m.setActionName(action);
        m.setRequestId(requestId);
        m.setType(MessageType.REQUEST);
        m.setDate(new java.util.Date());
        m.setValidityTime(-1);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            map.put(values[i], values[i + 1]);
        }
        m.setValues(map);
        return m;
    }

    /** An MF button already provisioned on the server, with its event subscriptions. */
    private static JsonObject knownDevice(String id) {
        // The device JSON has a dataService with setData and a getStatus action whose subscription
        // id is "<id>_getStatus". The friendly name is "MF button pipette <id>", and the accents
        // test overrides it.
        return JsonParser.parseString("{\"id\":\"" + id + "\",\"friendlyName\":\"MF button pipette " + id + "\","
                + "\"modelName\":\"MF_BUTTON\",\"firmwareName\":\"MFBUTTON\",\"services\":[{\"name\":\"dataService\","
                + "\"implementation\":\"com.ralmevio.velnotia.api.services.PipetteDataServiceImpl\",\"actions\":["
                + "{\"name\":\"setData\"},{\"name\":\"getStatus\",\"subscriptions\":[{\"id\":\"" + id + "_getStatus\"}]}]}]}")
                .getAsJsonObject();
    }
}
