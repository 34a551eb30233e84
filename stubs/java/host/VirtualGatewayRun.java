/*
 * Runs the VirtualGateway plug-in in the Cordova host stand-in (CordovaHost) next to the e-object server
 * stand-in, sends one chosen action as cordova.exec does (then, if given, one IoT Hub message to the
 * gateway), and prints the callback results, the messages the gateway published and the server calls:
 *   mvn -B test -Dtest=VirtualGatewayRun -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dvg.action=synchronize -Dvg.args='["A1","MF_BUTTON","V1"]' [-Dvg.message='{DeviceMessage JSON}'] [-Dvg.wait=2000]
 */
package host;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.EObjectServer;
import standin.VirtualGatewayIoTHub;

@RunWith(RobolectricTestRunner.class)
public class VirtualGatewayRun {

    @Test
    public void run() throws Exception {
        EObjectServer server = new EObjectServer(0);
        server.start();
        // VirtualGateway is onload: initialize starts the gateway
        CordovaHost host = new CordovaHost();
        int tries = 0;
        do {
            Thread.sleep(100);
            host.exec("VirtualGateway", "isRunning", "running" + ++tries, "[]");
        } while (tries < 100 && !host.await("running" + tries, 1000).message.contains("true"));
        ConfigurationManager.getInstance().getConfiguration().put("server.eobject.url", server.getUrl());

        String action = System.getProperty("vg.action", "isRunning");
        host.exec("VirtualGateway", action, action, System.getProperty("vg.args", "[]"));
        host.await(action, 10000);
        if (System.getProperty("vg.message") != null) {
            VirtualGatewayIoTHub.deliver(MessageHelper.fromJson(System.getProperty("vg.message")));
        }
        long end = System.currentTimeMillis() + Long.getLong("vg.wait", 2000);
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        System.out.println("== results of " + action);
        for (CordovaHost.Sent sent : host.results(action)) {
            System.out.println(sent);
        }
        System.out.println("== published to IoT Hub");
        for (DeviceMessage message : VirtualGatewayIoTHub.published()) {
            System.out.println(MessageHelper.toJson(message));
        }
        System.out.println("== e-object server calls");
        for (EObjectServer.Call call : server.getCalls()) {
            System.out.println(call);
        }
        server.stop();
    }
}
