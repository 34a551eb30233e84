/*
 * Stand-in for the Cordova app that loads this project's plug-ins on Android: real Cordova classes
 * (CordovaInterfaceImpl, CordovaWebViewImpl, PluginManager) on Robolectric, with the plug-ins registered from the
 * features of the project's plugin.xml, and actions sent through PluginManager.exec as cordova.js does.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.location.LocationManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class CordovaHost {

    /** The app's activity; attached only, so that no AppCompat resource is needed. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void attachBaseContext(Context base) {
            ReflectionHelpers.setField(ContextWrapper.class, this, "mBase", base);
        }
    }

    /** A result sent to a JavaScript callback. */
    public static class Sent {
        public final String callbackId;
        public final PluginResult.Status status;
        public final String message;
        public final boolean keepCallback;

        Sent(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            this.status = PluginResult.Status.values()[result.getStatus()];
            this.message = result.getMessage();
            this.keepCallback = result.getKeepCallback();
        }

        @Override
        public String toString() {
            return callbackId + " " + status + (keepCallback ? " (keep) " : " ") + message;
        }
    }

    public final HostActivity activity = Robolectric.buildActivity(HostActivity.class).get();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final CordovaPreferences preferences = new CordovaPreferences();
    public final List<Sent> sent = Collections.synchronizedList(new ArrayList<>());
    private final CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
        @Override
        public void sendPluginResult(PluginResult result, String callbackId) {
            sent.add(new Sent(callbackId, result));
            super.sendPluginResult(result, callbackId);
        }
    };

    /** Loads the plug-ins named by the features of plugin.xml (onload ones are initialized at once). */
    public CordovaHost() throws Exception {
        List<PluginEntry> entries = new ArrayList<>();
        NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"))
                .getElementsByTagName("feature");
        for (int i = 0; i < features.getLength(); i++) {
            Element feature = (Element) features.item(i);
            String className = null;
            boolean onload = false;
            NodeList params = feature.getElementsByTagName("param");
            for (int j = 0; j < params.getLength(); j++) {
                Element param = (Element) params.item(j);
                if ("android-package".equals(param.getAttribute("name"))) {
                    className = param.getAttribute("value");
                } else if ("onload".equals(param.getAttribute("name"))) {
                    onload = Boolean.parseBoolean(param.getAttribute("value"));
                }
            }
            entries.add(new PluginEntry(feature.getAttribute("name"), className, onload));
        }
        webView.init(cordova, entries, preferences);
        cordova.onCordovaInit(webView.getPluginManager());
    }

    /** The user's grants and settings the BLE plug-in needs: Bluetooth and location permissions, location and Bluetooth on. */
    public static void grantBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED
                | PackageInfo.REQUESTED_PERMISSION_NEVER_FOR_LOCATION, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Waits until the onload VirtualGateway runs (isRunning answers true), then points it at the e-object server. */
    public boolean awaitGateway(String serverUrl, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            exec("VirtualGateway", "isRunning", "gatewayRunning" + i, "[]");
            Sent sent = await("gatewayRunning" + i, 1000);
            if (sent != null && "\"true\"".equals(sent.message)) {
                ConfigurationManager.getInstance().getConfiguration().put("server.eobject.url", serverUrl);
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Sends an action as cordova.exec does: service, action, callback id, JSON array of arguments. */
    public void exec(String service, String action, String callbackId, String jsonArgs) {
        webView.getPluginManager().exec(service, action, callbackId, jsonArgs);
    }

    /** The results sent so far to one callback. */
    public List<Sent> results(String callbackId) {
        List<Sent> list = new ArrayList<>();
        synchronized (sent) {
            for (Sent s : sent) {
                if (s.callbackId.equals(callbackId)) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /** Waits up to timeoutMs for a first result on a callback; null when none came. */
    public Sent await(String callbackId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            List<Sent> list = results(callbackId);
            if (!list.isEmpty()) {
                return list.get(0);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
