/*
 * Runs the Cordova plug-in's actions end to end. Each test registers Bluetooth peripherals, sends
 * actions through CordovaHost.exec under fresh callback ids, and polls the host's recorded results
 * for each id until one matches. setUp wraps RxJava's computation scheduler so the plug-in's
 * timers run FAST times faster; tearDown shuts the peripherals down and removes that wrapper.
 * Device actions take the scan-result JSON that connect returns, so a test scans, connects, and
 * then calls actions in order on that same object. Firmware tests first write S19 and Intel HEX
 * files into the app's FIRMWARE folder for the plug-in to read.
 */
package velnotia.api.comm.mobile.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import host.CordovaHost;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import standin.BleDfuTarget;
import standin.BlePeripheral;
import standin.BlePipette;

import java.io.File;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The plug-in's jobs, run as cordova.js runs them through the Cordova host, against pipette and DFU stand-ins on
 * Robolectric's Bluetooth shadows, with RxAndroidBle 1.17.2.
 */
@RunWith(RobolectricTestRunner.class)
public class VelnotiaApiPluginTest {

    /**
     * connect looks up the peripheral to watch by this exact string, so a test must register a
     * device with the same address it connects to.
     */
    static final String NEW = "C0:FF:EE:00:00:01";
    static final String OLD = "C0:FF:EE:00:00:02";
    static final String DFU = "C0:FF:EE:00:00:0D";
    /** The plug-in's timers (1 s queue tick, resends, the 12 s boot wait) run this many times faster. */
    static final int FAST = 5;

    /**
     * setUp builds a new host for every test, so results and callback ids never carry over between
     * tests.
     */
    CordovaHost host;
    /**
     * Every peripheral goes through device() into this list. tearDown shuts the list down, and
     * connect searches it by address.
     */
    final List<BlePeripheral> devices = new ArrayList<>();
    /**
     * Counter behind the callback ids. The pre-increment makes the first id of a test
     * velnotiaApiPlugin1 and keeps every later id distinct.
     */
    int ids;
    /**
     * Callback id of the one scan that scanned starts. It stays set after stopScan, and the
     * denied-permission scan uses its own exec rather than this field.
     */
    String scan;
    /** The callback of the last connect, which gets the link states. */
    String link;

    /** RxJava's computation timers, FAST times faster: the plug-in's clock, not its logic, is sped up. */
    static final class FastClock extends Scheduler {
        /**
         * The scheduler RxJava would otherwise use. Work still runs on its threads; only the
         * delays shrink.
         */
        final Scheduler real;

        FastClock(Scheduler real) {
            this.real = real;
        }

        /**
         * The time is converted to nanoseconds before dividing, so units of a second or more still
         * scale: 1 s becomes 200,000,000 ns (200 ms), and the 12 s wait becomes 2.4 s. Integer
         * division drops any remainder.
         */
        static long fast(long time, TimeUnit unit) {
            return unit.toNanos(time) / FAST;
        }

        @Override
        public Worker createWorker() {
            // Each wrapper holds its own real worker, so disposing the wrapper cancels that
            // worker's pending timers.
            Worker w = real.createWorker();
            return new Worker() {
                @Override
                public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                    return w.schedule(run, fast(delay, unit), TimeUnit.NANOSECONDS);
                }

                @Override
                public Disposable schedulePeriodically(Runnable run, long delay, long period, TimeUnit unit) {
                    // Both the first delay and the period are scaled, so a repeating timer keeps
                    // its rhythm, only FAST times quicker.
                    return w.schedulePeriodically(run, fast(delay, unit), fast(period, unit), TimeUnit.NANOSECONDS);
                }

                @Override
                public void dispose() {
                    w.dispose();
                }

                @Override
                public boolean isDisposed() {
                    return w.isDisposed();
                }
            };
        }

        @Override
        public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
            // Direct scheduling goes to the real scheduler with the same scaling, so timers set
            // without a worker are sped up too.
            return real.scheduleDirect(run, fast(delay, unit), TimeUnit.NANOSECONDS);
        }

        @Override
        public Disposable schedulePeriodicallyDirect(Runnable run, long delay, long period, TimeUnit unit) {
            return real.schedulePeriodicallyDirect(run, fast(delay, unit), fast(period, unit), TimeUnit.NANOSECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The handler receives the default computation scheduler and wraps it. It is installed
        // before the host is built, so the plug-in created with the host already sees the wrapped
        // scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(FastClock::new);
        CordovaHost.grantBluetooth();
        host = new CordovaHost();
    }

    @After
    public void tearDown() {
        // The peripherals are shut down first. reset then clears RxJava's global hooks, so no
        // later test class in the same JVM inherits the wrapper.
        devices.forEach(BlePeripheral::shutdown);
        RxJavaPlugins.reset();
    }

    <T extends BlePeripheral> T device(T device) {
        devices.add(device);
        return device;
    }

    /** Sends an action with its arguments; returns the callback id. */
    String exec(String action, Object... args) {
        // The id is the service name followed by the counter, and the arguments travel as one JSON
        // array text. For example, exec("setDateTime", o, "1700000000") sends [o, "1700000000"].
        String id = "velnotiaApiPlugin" + ++ids;
        host.exec("velnotiaApiPlugin", action, id, new JSONArray(Arrays.asList(args)).toString());
        return id;
    }

    /** Waits for a result on the callback that the test accepts. */
    CordovaHost.Sent waitFor(String id, Predicate<CordovaHost.Sent> accepted) throws Exception {
        // The deadline is wall-clock time and is not shortened by FAST. Each pass rescans every
        // result on the id, so a result that arrived before this call is also accepted.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            for (CordovaHost.Sent s : host.results(id)) {
                if (accepted.test(s)) {
                    return s;
                }
            }
            pause(20);
        }
        // The failure lists every result the id did get, which shows whether the action answered
        // with something unexpected.
        throw new AssertionError("no result on " + id + ": " + host.results(id));
    }

    /** Waits, letting the main looper run. */
    void pause(long ms) throws Exception {
        // No exec id is ever "none", so this call serves only to let time pass while the host
        // keeps the looper running.
        host.await("none", ms);
    }

    static Object value(CordovaHost.Sent s) throws Exception {
        // Messages are JSON text: nextValue turns a quoted message into a String, a number into an
        // Integer and braces into a JSONObject. A result without a message gives null.
        return s.message == null ? null : new JSONTokener(s.message).nextValue();
    }

    /** Runs an action and returns the value of its first result, which must be OK. */
    Object ok(String action, Object... args) throws Exception {
        // Accepts the first result on the id, whatever it is, so an action that later sends more
        // results on the same id is checked only on the first.
        CordovaHost.Sent s = waitFor(exec(action, args), r -> true);
        assertEquals(action + " " + s, PluginResult.Status.OK, s.status);
        return value(s);
    }

    /** Runs an action and returns the message of its first result, which must be an error. */
    Object error(String action, Object... args) throws Exception {
        CordovaHost.Sent s = waitFor(exec(action, args), r -> true);
        assertEquals(action + " " + s, PluginResult.Status.ERROR, s.status);
        return value(s);
    }

    /** The scan result of a device, as JavaScript gets it (a scan is started if none runs). */
    JSONObject scanned(String address) throws Exception {
        // One scan is started lazily and shared by every later scanned call in the test; its
        // single argument is an empty array.
        if (scan == null) {
            scan = exec("startScan", new JSONArray());
        }
        // The match is on the address text anywhere in the message. Since waitFor rescans old
        // results, a device reported earlier is found at once.
        return (JSONObject) value(waitFor(scan, s -> s.message.contains(address)));
    }

    /**
     * Scans for the device and connects it; returns its scan result, the argument of the device actions. State 2 comes
     * before the plug-in's notification setup: a command sent at that instant can be queued ahead of the CCCD write,
     * and the stand-in's answer (5 ms on) can then come before the subscription while Robolectric still loads classes.
     * So the test goes on once the plug-in has enabled the notifications.
     */
    JSONObject connect(String address) throws Exception {
        JSONObject pipette = scanned(address);
        // Each connect overwrites link, so a test that must later watch an earlier connection's
        // states saves that id first, as newLink does.
        link = exec("connect", pipette);
        waitFor(link, s -> s.message.contains("\"state\":2"));
        // get() throws if no peripheral with this address was registered through device().
        BlePeripheral device = devices.stream().filter(d -> d.address.equals(address)).findFirst().get();
        // At most 400 pauses of 20 ms, about 8 s, before the assertion below reports the missing
        // subscription.
        for (int i = 0; i < 400 && !device.notifying(); i++) {
            pause(20);
        }
        assertTrue(address + " notifications", device.notifying());
        return pipette;
    }

    @Test
    public void scanReportsThePipettesAndADeniedPermission() throws Exception {
        // The new pipette has prefix AB and number 12345; the old one (last flag true) has an
        // empty prefix. The expected scan fields below are built from these values.
        device(new BlePipette(NEW, "AB", 12345, false));
        device(new BlePipette(OLD, "", 54321, true));
        device(new BleDfuTarget(DFU));

        JSONObject fresh = scanned(NEW);
        // The name joins PM2- with the number, and the serial joins prefix and number. With the
        // old pipette's empty prefix, the number is padded to seven digits, so 54321 becomes
        // 0054321.
        assertEquals("PM2-12345", fresh.getString("name"));
        JSONObject mfr = fresh.getJSONObject("manufacturerJSON");
        // The protocol version depends on the pipette generation: 14444 for the new one, 13398 for
        // the old.
        assertEquals(14444, mfr.getInt("protocol_version"));
        assertEquals("AB12345", mfr.getString("serial_number"));
        assertEquals("PIPETTE", mfr.getString("deviceType"));
        JSONObject adv = fresh.getJSONObject("advertisementData");
        assertEquals("PM2-12345", adv.getString("kCBAdvDataLocalName"));
        assertEquals("9ecadc24-0ee5-a9e0-93f3-a3b50100406e", adv.getJSONArray("kCBAdvDataServiceUUIDs").getString(0));

        JSONObject old = scanned(OLD).getJSONObject("manufacturerJSON");
        assertEquals(13398, old.getInt("protocol_version"));
        assertEquals("0054321", old.getString("serial_number"));
        // The DFU target still appears in the scan, with an empty local name.
        assertEquals("", scanned(DFU).getJSONObject("advertisementData").getString("kCBAdvDataLocalName"));

        // After stopScan the count is taken once results have settled, and a further 200 ms must
        // bring no new result.
        exec("stopScan");
        pause(100);
        int reported = host.results(scan).size();
        pause(200);
        assertEquals(reported, host.results(scan).size());

        // The permission is denied only now, after the first scan. The new startScan makes the
        // plug-in request it through the activity, and the test answers that request as a user
        // refusal.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        String denied = exec("startScan", new JSONArray());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // The request code taken from the shadow is passed back so the answer reaches the request
        // it belongs to.
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        CordovaHost.Sent s = waitFor(denied, r -> true);
        assertEquals(PluginResult.Status.ERROR, s.status);
        // value() unwraps the JSON string, so the error is compared as plain text.
        assertEquals("Location permission not granted", value(s));
    }

    @Test
    public void connectAndCloseOldAndNewPipettes() throws Exception {
        BlePipette fresh = device(new BlePipette(NEW, "AB", 12345, false));
        BlePipette old = device(new BlePipette(OLD, "", 54321, true));
        JSONObject p = connect(NEW);
        String newLink = link;
        JSONObject o = connect(OLD);
        assertTrue(fresh.isConnected() && old.isConnected());

        // The old pipette is set first, then the new one. lastWrite shows each went to a different
        // write characteristic, one for each pipette generation.
        ok("setDateTime", o, "1700000000");
        assertEquals(UUID.fromString("6f400002-b5a3-f393-e0a9-e50e24dcca9f"), old.lastWrite);
        ok("setDateTime", p, "1700000000");
        assertEquals(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), fresh.lastWrite);

        // The test waits on no result from close. The following getDateTime must end in the
        // not-found error, whose message is a JSON string and so carries its quotes.
        exec("close", o);
        waitFor(exec("getDateTime", o), s -> "\"pipettePM2 device not found\"".equals(s.message));
        // At most 50 pauses of 20 ms, about 1 s, for the peripheral to see the link drop.
        for (int i = 0; i < 50 && old.isConnected(); i++) {
            pause(20);
        }
        assertFalse(old.isConnected());

        fresh.disconnect(0);                                          // the pipette drops the link
        // link now belongs to the old pipette's connection, so the saved newLink is the one
        // watched for state 0.
        waitFor(newLink, s -> s.message.contains("\"state\":0"));
        exec("close", p);
        // Reconnecting calls scanned again, which finds NEW among the results already on the
        // shared scan id, so p stays valid as the argument.
        connect(NEW);
        // The time read back after the dropped link and reconnection must be at least the value
        // set before.
        assertTrue(Long.parseLong((String) ok("getDateTime", p)) >= 1700000000L);
    }

    @Test
    public void identityAndVersions() throws Exception {
        BlePipette pipette = device(new BlePipette(NEW, "AB", 12345, false));
        JSONObject p = connect(NEW);
        assertEquals("V3.09.02", ok("getFirmwareVersion", p));
        assertEquals("V1.05.00", ok("getFreescaleFirmwareVersion", p));
        assertEquals("P1000M-V3.09.02", ok("getPipetmanFullIdentifierWithBasicCommand", p));
        // setPipetteModel with M_P8X300M changes the model type read back from 0 to 1, and
        // getPipetteModel then returns that same name.
        assertEquals(0, ok("getPipetteModelType", p));
        assertEquals("OK", ok("setPipetteModel", p, "M_P8X300M"));
        assertEquals(1, ok("getPipetteModelType", p));
        assertEquals("M_P8X300M", ok("getPipetteModel", p));
        assertEquals("Ralmevio", ok("getManufacturer", p));
        assertEquals(pipette.serialNumber, ok("getSerialNumber", p));
        assertEquals("OK", ok("setSerialNumber", p, "AB54321"));       // answered: its code is in the answer switch
        assertEquals("AB54321", ok("getSerialNumber", p));
        assertEquals("1000", ok("getMaxVolume", p));
        // The range comes as one string, with minimum and maximum joined by a semicolon.
        assertEquals("100;1000", ok("getVolumeRange", p));
        assertEquals("APP", ok("checkBootMode", p));
        assertEquals("OK", ok("setApplicationId", p, "2"));
        assertEquals("0", ok("getReadjustmentIndicator", p));
        assertEquals("E", ok("getElectronicOrManual", p));
    }

    @Test
    public void datesAndService() throws Exception {
        device(new BlePipette(NEW, "AB", 12345, false));
        JSONObject p = connect(NEW);
        long now = System.currentTimeMillis() / 1000;
        // The pipette's current date, in seconds since the epoch, must be within 2 s of the test's
        // own clock.
        assertTrue(Math.abs(Long.parseLong((String) ok("getCurrentDate", p)) - now) <= 2);
        assertEquals("OK", ok("setDateTime", p, "1700000000"));
        long clock = Long.parseLong((String) ok("getDateTime", p));
        // Up to 5 s may pass between setting the clock and reading it.
        assertTrue(clock >= 1700000000L && clock <= 1700000005L);
        // Three days of 86,400 s before the set clock gives 1699740800, so the time since the last
        // service reads 3 days.
        String lastService = String.valueOf(1700000000L - 3 * 86400);
        assertEquals("OK", ok("setLastServiceDate", p, lastService));
        assertEquals(lastService, ok("getLastServiceDate", p));
        assertEquals("3", ok("getTimeFromLastService", p));
        assertEquals("OK", ok("setNextServiceDate", p, "1730000000"));
        assertEquals("1730000000", ok("getNextServiceDate", p));
        assertEquals("OK", ok("setSvcIntervalType", p, "1"));
        assertEquals("1", ok("getSvcIntervalType", p));
        assertEquals("OK", ok("setMountingDate", p, "1600000000"));
        assertEquals("1600000000", ok("getMountingDate", p));
        // The cycle count is sent as a number, not a string, and still reads back as "5000".
        assertEquals("OK", ok("setPipetteCyclesNumberBetweenServices", p, 5000));
        assertEquals("5000", ok("getPipetteCyclesNumberBetweenServices", p));
        assertEquals("OK", ok("setPipetteDayNumberBetweenServices", p, "180"));
        assertEquals("180", ok("getPipetteDayNumberBetweenServices", p));
        assertEquals("1", ok("getCalculModeOfServiceDate", p));
        assertEquals("50", ok("getThresholdDurationForDateMode", p));
        // Calendar.set keeps the current seconds and milliseconds. Only the day matters, and noon
        // keeps the time away from the day's edges.
        Calendar march = Calendar.getInstance();
        march.set(2023, Calendar.MARCH, 2, 12, 0);
        // March 2, 2023 is day 61 (31 + 28 + 2), which getDayOfYear must match.
        assertEquals(march.get(Calendar.DAY_OF_YEAR), ok("getDayOfYear", march.getTimeInMillis()));
        // The month is one-based: Calendar.MARCH is 2, but the plug-in answers 3.
        assertEquals(3, ok("getMonthOfYear", march.getTimeInMillis()));
    }

    @Test
    public void counters() throws Exception {
        device(new BlePipette(NEW, "AB", 12345, false));
        JSONObject p = connect(NEW);
        // today is in milliseconds, and month is made one-based so that month - 1 indexes the
        // yearly answer.
        long today = System.currentTimeMillis();
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        // Seven cycles are stored for today under code "2". Queries given "2" return 7, and
        // queries given another code return 0, as checked below.
        assertEquals("OK", ok("setPipetteCountersOfOneDay", p, today, "7", "2"));
        assertEquals("7", ok("getPipetteCountersOfOneDay", p, today));
        assertEquals("7", ok("getPipetteCountersOfOneMonth", p, today));
        // The year answer is a semicolon-separated list with one entry per month, and the current
        // month's entry holds today's 7.
        assertEquals("7", ((String) ok("getPipetteCountersOfOneYear", p)).split(";")[month - 1]);
        assertEquals("7", ok("getPipetteCountersOfAPeriod", p, today, today));
        assertEquals("7", ok("getFreeAPPCounterFromFirstPipeting", p, "2"));
        assertEquals("0", ok("getPilotCounterFromFirstPipeting", p, "3"));
        assertEquals("7", ok("getPipetCoachCounterFromFirstPipeting", p, "2"));
        assertEquals("7", ok("getFreeAppCounterBetweenTwoDate", p, today, today, "2"));
        assertEquals("0", ok("getPipetteCoachCounterBetweenTwoDate", p, today, today, "4"));
        assertEquals("7", ok("getPipettePilotCounterBetweenTwoDate", p, today, today, "2"));
        assertEquals("7", ok("getCounterTotalCyclePerDay", p, today, today));
        // Each reset is checked against a fresh count: the day reset clears the 7, the month reset
        // clears a new 4, and the full reset clears a new 5 from the period total.
        assertEquals("OK", ok("resetPipetteCountersOfOneDay", p, today));
        assertEquals("0", ok("getPipetteCountersOfOneDay", p, today));
        assertEquals("OK", ok("setPipetteCountersOfOneDay", p, today, "4", "2"));
        assertEquals("OK", ok("resetPipetteCountersOfOneMonth", p, today));
        assertEquals("0", ok("getPipetteCountersOfOneMonth", p, today));
        assertEquals("OK", ok("setPipetteCountersOfOneDay", p, today, "5", "2"));
        assertEquals("OK", ok("resetAllPipetteCounters", p));
        assertEquals("0", ok("getPipetteCountersOfAPeriod", p, today, today));
        // The total cycle counter is read and reset on its own, and after that reset the count
        // from first pipetting still reads 5400.
        assertEquals("1200", ok("getPipetteTotalCyclesCounter", p));
        assertEquals("OK", ok("resetPipetteTotalCyclesCounter", p));
        assertEquals("0", ok("getPipetteTotalCyclesCounter", p));
        assertEquals("5400", ok("getCountersFromFirstPipetting", p));
    }

    /** The mode's stage callbacks, as "stage phase" strings and the final "OK". */
    List<String> stages(String id) throws Exception {
        // Results are read in arrival order. A message that is a JSON string holding an object is
        // parsed a second time, so a stage report becomes something like "Aspiration Done", while
        // the final result stays "OK".
        List<String> list = new ArrayList<>();
        for (CordovaHost.Sent s : host.results(id)) {
            Object v = value(s);
            JSONObject status = v instanceof String && ((String) v).startsWith("{") ? new JSONObject((String) v) : null;
            list.add(status == null ? String.valueOf(v) : status.getString("stage") + " " + status.getString("phase"));
        }
        return list;
    }

    @Test
    public void modes() throws Exception {
        BlePipette pipette = device(new BlePipette(NEW, "AB", 12345, false));
        JSONObject p = connect(NEW);
        Object status = ok("getPipetteStatus", p);
        // The status answer is a text prefix followed by an object, not bare JSON.
        assertTrue(String.valueOf(status), ((String) status).startsWith("Pipette status: {"));

        assertEquals("on", ok("setConnectedMode", p, "on"));
        assertTrue(pipette.inConnectedMode());
        // A plain request still gets its answer while connected mode is on.
        assertEquals(pipette.serialNumber, ok("getSerialNumber", p));    // replies are still handled after it

        String pipet = exec("startPIPETMode", p, "100", 3, 4, "asp", "dis", 0, 0);
        // Standby marks the end of the run, so waiting for it means every stage result has arrived
        // before stages reads them.
        waitFor(pipet, s -> s.message.contains("Standby"));
        List<String> run = stages(pipet);
        // Only the Done stages and the final OK are compared in order; the waiting and executing
        // phases are only checked to be present.
        assertEquals(Arrays.asList("Aspiration Done", "Dispense Done", "Purge Done", "OK"),
                run.stream().filter(x -> x.endsWith("Done") || x.equals("OK")).collect(Collectors.toList()));
        assertTrue(run.containsAll(Arrays.asList("Aspiration WaitingForStart", "Aspiration Executing")));

        String multi = exec("startMultiDispenseMode", p, "50", 2, 3, 4, "asp", "dis", 0, 0);
        waitFor(multi, s -> s.message.contains("Standby"));
        // The multi-dispense run adds a discard after the aspiration and reports two dispenses
        // before the purge.
        assertEquals(Arrays.asList("Aspiration Done", "Discard Done", "Dispense Done", "Dispense Done", "Purge Done", "OK"),
                stages(multi).stream().filter(x -> x.endsWith("Done") || x.equals("OK")).collect(Collectors.toList()));
        // Results so far are counted, then connected mode is turned off. After 500 ms of real time
        // (2.5 s of plug-in timers), no result may be added to the finished run.
        int multiResults = host.results(multi).size();
        assertEquals("off", ok("setConnectedMode", p, "off"));
        pause(500);                                                   // no "on" is sent again, no run restarts
        assertFalse(pipette.inConnectedMode());
        assertEquals(multiResults, host.results(multi).size());

        pipette.autoRun = false;                                      // the user has not pressed yet
        String held = exec("startPIPETMode", p, "100", 3, 4, "asp", "dis", 0, 0);
        // The run stops at its first WaitingForStart and stays there until Undo.
        waitFor(held, s -> s.message.contains("WaitingForStart"));
        // Undo answers cancel on its own id, and the held run still ends in Standby.
        String undo = exec("Undo", p);
        assertEquals("cancel", value(waitFor(undo, s -> true)));
        waitFor(held, s -> s.message.contains("Standby"));
        assertEquals("2", ok("getPipetteCountersOfOneDay", p, System.currentTimeMillis()));  // two aspirations ran
    }

    @Test
    public void undoOfAnUnansweredPurge() throws Exception {
        BlePipette pipette = device(new BlePipette(NEW, "AB", 12345, false));
        JSONObject p = connect(NEW);
        pipette.autoRun = false;
        String held = exec("startPIPETMode", p, "100", 3, 4, "asp", "dis", 0, 0);
        waitFor(held, s -> s.message.contains("WaitingForStart"));
        // One press moves the held run on to its dispense stage, which again waits for a start.
        pipette.press();
        waitFor(held, s -> s.message.contains("Dispense") && s.message.contains("WaitingForStart"));
        pipette.disconnect(0);                                        // the undo purge is never acknowledged
        waitFor(link, s -> s.message.contains("\"state\":0"));
        // Undo then fails with an error result rather than OK, and its message names the missing
        // acknowledgement.
        assertEquals("ACK_not_received", error("Undo", p));
    }

    @Test
    public void settings() throws Exception {
        device(new BlePipette(NEW, "AB", 12345, false));
        JSONObject p = connect(NEW);
        // The default limit of 1000 can be lowered to 500, but 5000 is refused with an error
        // result.
        assertEquals("1000", ok("getVolumeLimit", p));
        assertEquals("OK", ok("setVolumeLimit", p, "500"));
        assertEquals("500", ok("getVolumeLimit", p));
        assertEquals("[FAILED]", error("setVolumeLimit", p, "5000"));
        // Beep and lock answers keep the line ending, and each set answers with the value now in
        // force.
        assertEquals("1\r\n", ok("getButtonBeepStatus", p));
        assertEquals("0\r\n", ok("setButtonBeepStatus", p, "0"));
        assertEquals("0\r\n", ok("getButtonBeepStatus", p));
        assertEquals("0\r\n", ok("getLockConfigurationStatus", p));
        assertEquals("1\r\n", ok("setLockConfigurationStatus", p, "1"));
        assertEquals("1\r\n", ok("getLockConfigurationStatus", p));
    }

    /**
     * Every task gets the same full set of fields whatever its type. Only task_type and
     * display_text, both set to the type name, differ.
     */
    static JSONObject task(String type) throws Exception {
        return new JSONObject().put("task_type", type).put("auto_execute", 0).put("volume", 12.25).put("display_text", type)
                .put("speed_code", 3).put("beep_enable", 1).put("duration", "10").put("action", "PRESS_START_BUTTON")
                .put("aspirate_speed_code", 2).put("dispense_speed_code", 4).put("nb_of_aliquots", 3)
                .put("nb_of_cycles", 2).put("start_button_mixing", 0).put("nb_iteration", 2);
    }

    @Test
    public void protocols() throws Exception {
        device(new BlePipette(NEW, "AB", 12345, false));
        JSONObject p = connect(NEW);
        JSONArray tasks = new JSONArray();
        // The loop start and stop entries enclose the eleven other tasks, so the download holds
        // one loop.
        for (String type : new String[] {"TaskLoopStart", "TaskAspirate", "TaskAspirateNormal", "TaskDispense", "TaskPurge",
                "TaskDispenseAll", "TaskBeep", "TaskWait", "TaskWaitForUserAction", "TaskReverse", "TaskRepetitive", "TaskMix",
                "TaskLoopStop"}) {
            tasks.put(task(type));
        }
        // After the download, getAllPipetteProtocols lists the stored protocol by the position,
        // name and timestamp given here.
        ok("downloadProtocol", p, "Serial", 2, false, false, 1700000000L, tasks, 1);
        assertEquals("2,Serial,1700000000,15\r\n", ok("getAllPipetteProtocols", p));   // a reply after a download
        // Erase is given the position, the 15 from the list line and the name. Afterwards the list
        // holds only its line ending.
        assertEquals("OK\r\n", ok("eraseProtocol", p, 2, 15, "Serial"));
        assertEquals("\r\n", ok("getAllPipetteProtocols", p));
    }

    @Test
    public void notConnected() throws Exception {
        // A scan-result-shaped object for an address that no peripheral answers and that was never
        // connected.
        JSONObject nobody = new JSONObject().put("address", NEW).put("name", "PM2-12345")
                .put("manufacturerJSON", new JSONObject().put("protocol_version", 14444));
        assertEquals("pipettePM2 device not found", error("getSerialNumber", nobody));
        assertEquals("pipettePM2 device not found", error("startPIPETMode", nobody, "100", 3, 4, "asp", "dis", 0, 0));
        // The DFU action checks for its own device object and reports a different error from the
        // pipette actions.
        assertEquals("DfuDevice not defined", error("sendImageSizeToDFU", nobody, "000000000000000000100000"));
    }

    static File firmwareDir() {
        // The plug-in's FIRMWARE folder under the app's files directory. mkdirs creates it when
        // absent, and its result is ignored.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "FIRMWARE");
        dir.mkdirs();
        return dir;
    }

    /** One S19 or HEX record line: prefix, the bytes, their checksum (S19: ones' complement, HEX: two's). */
    static String line(String prefix, byte[] bytes, boolean hex) {
        StringBuilder l = new StringBuilder(prefix);
        int sum = 0;
        for (byte b : bytes) {
            l.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        // Only the low byte of the sum counts. For example, the S0 record 03 00 00 sums to 3 and
        // ~3 & 0xFF = FC, while the HEX end record 00 00 00 01 sums to 1 and -1 & 0xFF = FF.
        return l.append(String.format("%02X", (hex ? -sum : ~sum) & 0xFF)).append("\n").toString();
    }

    static String s3(int address, byte[] data) {
        // The count byte covers the four address bytes, the data and the checksum, hence data
        // length + 5; the 16-byte CODE gives 0x15.
        byte[] b = ByteBuffer.allocate(5 + data.length).put((byte) (data.length + 5)).putInt(address).put(data).array();
        return line("S3", b, false);
    }

    static void write(String name, String content) throws Exception {
        // PrintWriter replaces any file of the same name.
        try (PrintWriter w = new PrintWriter(new File(firmwareDir(), name))) {
            w.print(content);
        }
    }

    /** Freescale firmware: the checksum word at 0x15C8 with its range table (0x1600-0x160F), and that range. */
    static final byte[] CODE = {0x1B, 0x0D, 0x0A, 0x42, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x1B, 0x0D};

    static void writeS19(String name) throws Exception {
        // Twelve bytes are filled, a zero checksum word followed by the range start and end, and
        // the rest stays zero. The zero word is what the loader later fills with the sum.
        byte[] table = ByteBuffer.allocate(24).putInt(0).putInt(0x1600).putInt(0x160F).array();
        // The file is an S0 header, the table at 0x15C8, the code at 0x1600 and an S7 end record.
        write(name, "S0030000FC\n" + s3(0x15C8, table) + s3(0x1600, CODE) + "S70500000000FA\n");
    }

    /** Nordic firmware in Intel HEX: 4100 bytes, the last 4 after an extended linear address record. */
    static byte[] writeHex(String name) throws Exception {
        // 4100 = 256 × 16 + 4, so the loop writes 256 full records and then one record of 4 bytes
        // at 4096.
        byte[] image = new byte[4100];
        StringBuilder hex = new StringBuilder();
        for (int a = 0; a < image.length; a += 16) {
            int n = Math.min(16, image.length - a);
            byte[] rec = new byte[4 + n];
            rec[0] = (byte) n;
            // The record address keeps only the low 16 bits of a, and byte 3, the record type,
            // stays 0 for data.
            rec[1] = (byte) (a >> 8);
            rec[2] = (byte) a;
            for (int i = 0; i < n; i++) {
                // Each byte is its index times 7, cut to a byte. For example, index 37 gives 259 &
                // 0xFF = 3, so any misplaced byte changes the image.
                image[a + i] = rec[4 + i] = (byte) ((a + i) * 7);
            }
            if (a == 4096) {
                // A type 04 record with data 00 01 sets the upper address word before the last
                // record, while image still keeps those 4 bytes right after the others.
                hex.append(line(":", new byte[] {2, 0, 0, 4, 0, 1}, true));
            }
            hex.append(line(":", rec, true));
        }
        // The type 01 end-of-file record closes the file.
        write(name, hex.append(":00000001FF\n").toString());
        return image;
    }

    static String sizes(int applicationSize) {
        // Eight zero bytes, then the application size with its least significant byte first. For
        // example, 4100 (0x1004) gives 04100000, and 0x100000 gives 00001000.
        return String.format("0000000000000000%02X%02X%02X%02X", applicationSize & 0xFF, applicationSize >> 8 & 0xFF,
                applicationSize >> 16 & 0xFF, applicationSize >>> 24);
    }

    @Test
    public void firmwareFilesAndDfu() throws Exception {
        writeS19("fw-1.2.S19");
        writeS19("fw-1.3.S19");
        writeHex("V3.09.01.hex");
        byte[] image = writeHex("V3.09.02.hex");
        JSONArray versions = (JSONArray) ok("getVersions");
        // Only the two S19 files are listed, under their names without extension; the HEX files
        // are not counted.
        assertEquals(2, versions.length());
        assertTrue(versions.toString().contains("\"fw-1.2\"") && versions.toString().contains("\"fw-1.3\""));
        assertEquals("OK", ok("loadFirmwareImage"));

        BleDfuTarget target = device(new BleDfuTarget(DFU));
        JSONObject d = connect(DFU);
        // A 1 MiB size is refused with an error result.
        assertEquals("DATA_SIZE_EXCEEDS_LIMIT", error("sendImageSizeToDFU", d, sizes(0x100000)));
        waitFor(link, s -> s.message.contains("\"state\":0"));      // 05: the target resets
        exec("close", d);
        connect(DFU);
        // After reconnecting, the exact image size of 4100 bytes is accepted.
        assertEquals("OK", ok("sendImageSizeToDFU", d, sizes(image.length)));
        // The target drops the link again after accepting, so the test closes and reconnects
        // before the download.
        waitFor(link, s -> s.message.contains("\"state\":0"));
        exec("close", d);

        connect(DFU);
        // The file is named directly, and the first result on the id is the outcome of the whole
        // update.
        String update = exec("downloadFirmware", d, "V3.09.02.hex", false, true);
        CordovaHost.Sent done = waitFor(update, s -> true);
        assertEquals(PluginResult.Status.OK, done.status);
        assertEquals("ok", value(done));
        // The firmware the DFU target received must equal the generated image byte for byte.
        assertTrue(Arrays.equals(image, target.firmware));
    }

    @Test
    public void freescaleUpdateAndBootloaders() throws Exception {
        writeS19("fw-1.3.S19");
        BlePipette pipette = device(new BlePipette(NEW, "AB", 12345, false));
        JSONObject p = connect(NEW);
        // runDataMigration must answer DONE before the update starts.
        assertEquals("DONE", ok("runDataMigration", p));

        assertEquals("FREESCALE OK", ok("downloadFirmware", p, "fw-1.3.S19", false, false));
        // The loader must write CODE at 0x1600, the start of the range given in the table.
        assertTrue(Arrays.equals(CODE, pipette.flash(0x1600, CODE.length)));
        int sum = 0;
        for (byte b : CODE) {
            sum += b & 0xFF;
        }
        // CODE's bytes sum to 201 (27+13+10+66, then 0 to 9 making 45, then 27+13), and that sum
        // is read back big-endian from 0x15C8.
        assertEquals(sum, ByteBuffer.wrap(pipette.flash(0x15C8, 4)).getInt());   // the loader's checksum
        // After the update the pipette is back out of its bootloader.
        assertFalse(pipette.inBootloader());

        // The test closes and reconnects before switching boot modes.
        exec("close", p);
        connect(NEW);
        assertEquals("OK", ok("activateFreescaleBoot", p));
        assertTrue(pipette.inBootloader());
        // Both bootloader ids are accepted. After these calls the link is expected to drop within
        // about 1 s of pauses.
        assertEquals("OK", ok("activateBootloader", p, 1));
        assertEquals("OK", ok("activateBootloader", p, 2));
        for (int i = 0; i < 50 && pipette.isConnected(); i++) {
            pause(20);
        }
        assertFalse(pipette.isConnected());                           // the Nordic chip resets into its DFU bootloader
    }

    @Test
    public void freescaleUpdateWithoutFirmwareFile() throws Exception {
        // The folder exists but no fw-1.3.S19 is written to it, so the update fails with this
        // error.
        firmwareDir();
        device(new BlePipette(NEW, "AB", 12345, false));
        JSONObject p = connect(NEW);
        assertEquals("firmware must be NOT null", error("downloadFirmware", p, "fw-1.3.S19", false, false));
    }
}
