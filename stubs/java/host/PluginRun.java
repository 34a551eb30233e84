/*
 * Runs the plug-ins of plugin.xml in one Cordova host stand-in (CordovaHost) beside the e-object server stand-in, a
 * new-protocol and an old-protocol BLE pipette and a DFU target advertising, with the Bluetooth and location
 * permissions granted. It sends the given calls in order as cordova.exec does, each once the call before has its first
 * result (or after run.timeout ms), then prints every callback result of every call, the messages the virtual gateway
 * published to IoT Hub and the server calls:
 *   mvn -B test -Dtest=PluginRun -Dsurefire.failIfNoSpecifiedTests=false -Drun.calls='[<call>,...]' \
 *       [-Drun.firmware=<model>,<firmware name>,<version>,<file>] [-Drun.files=<dir>] [-Drun.timeout=10000] [-Drun.wait=2000]
 * A call is [service, action, [args]], the arguments as cordova.exec sends them, or [service, action, [args], ms] to let
 * the plug-ins run ms milliseconds instead of waiting for its first result (an action that answers nothing, such as
 * stopScan or close, or a mode run to its end); ["IoTHub", {DeviceMessage}] hands a message to the virtual gateway.
 * run.firmware is a release the server gives (firmware/lastReleases) and serves; run.files is a directory copied to
 * the app's files/FIRMWARE/; run.wait is the time left for later results after the last call.
 * Pipettes: new C0:FF:EE:00:00:01 (PM2-12345, serial AB12345), old C0:FF:EE:00:00:02 (PM2-54321, serial 0054321),
 * DFU target C0:FF:EE:00:00:0D.
 */
package host;

import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import standin.BleDfuTarget;
import standin.BlePeripheral;
import standin.BlePipette;
import standin.EObjectServer;
import standin.VirtualGatewayIoTHub;

@RunWith(RobolectricTestRunner.class)
public class PluginRun {

    @Test
    public void run() throws Exception {
        EObjectServer server = new EObjectServer(0);
        server.start();
        if (System.getProperty("run.firmware") != null) {
            String[] release = System.getProperty("run.firmware").split(",", 4);
            Path file = Paths.get(release[3]);
            server.addFirmware(release[0], release[1], release[2], file.getFileName().toString(), Files.readString(file));
        }
        if (System.getProperty("run.files") != null) {
            File firmware = new File(RuntimeEnvironment.getApplication().getFilesDir(), "FIRMWARE");
            firmware.mkdirs();
            for (File file : new File(System.getProperty("run.files")).listFiles()) {
                Files.copy(file.toPath(), new File(firmware, file.getName()).toPath());
            }
        }
        CordovaHost.grantBluetooth();
        CordovaHost host = new CordovaHost();
        List<BlePeripheral> devices = Arrays.asList(new BlePipette("C0:FF:EE:00:00:01", "AB", 12345, false),
                new BlePipette("C0:FF:EE:00:00:02", "", 54321, true), new BleDfuTarget("C0:FF:EE:00:00:0D"));
        System.out.println("== virtual gateway running: " + host.awaitGateway(server.getUrl(), 30000));

        long timeout = Long.getLong("run.timeout", 10000);
        JSONArray calls = new JSONArray(System.getProperty("run.calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            if ("IoTHub".equals(call.getString(0))) {
                VirtualGatewayIoTHub.deliver(MessageHelper.fromJson(call.get(1).toString()));
            } else {
                host.exec(call.getString(0), call.getString(1), call.getString(1) + i, call.getJSONArray(2).toString());
                if (call.length() > 3) {
                    host.await("none", call.getLong(3));
                } else {
                    host.await(call.getString(1) + i, timeout);
                }
                // a command sent before the plug-in has enabled a new link's notifications could miss its answer
                long end = System.currentTimeMillis() + timeout;
                while (devices.stream().anyMatch(d -> d.isConnected() && !d.notifying()) && System.currentTimeMillis() < end) {
                    host.await("none", 20);
                }
            }
        }
        host.await("none", Long.getLong("run.wait", 2000));

        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            System.out.println("== " + call);
            if (call.length() > 2) {
                for (CordovaHost.Sent sent : host.results(call.getString(1) + i)) {
                    System.out.println(sent);
                }
            }
        }
        System.out.println("== published to IoT Hub");
        for (DeviceMessage message : VirtualGatewayIoTHub.published()) {
            System.out.println(MessageHelper.toJson(message));
        }
        System.out.println("== e-object server calls");
        for (EObjectServer.Call call : server.getCalls()) {
            System.out.println(call);
        }
        devices.forEach(BlePeripheral::shutdown);
        server.stop();
    }
}
