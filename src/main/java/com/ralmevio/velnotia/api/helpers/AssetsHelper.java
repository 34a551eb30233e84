/*
 * Reads bundled JSON assets and turns them into the gateway model, an end-device template chosen
 * by pipette type, and raw auth and IoT configuration objects. It also keeps a copy of a gateway
 * in the app's private file storage. Each public method gets the Android context from the
 * ContextManager singleton, so that context has to be set before any call. Asset text flows
 * through loadAsset into a JSONObject and then, for model types, through Gson. writeGateway and
 * deleteFiles use the same private file name, so a delete removes whatever the last write stored.
 */
package com.ralmevio.velnotia.api.helpers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.core.model.Action;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.core.model.Gateway;
import com.ralmevio.eobject.core.model.Service;
import com.ralmevio.eobject.core.model.Subscription;
import com.ralmevio.velnotia.api.managers.ContextManager;
import com.ralmevio.velnotia.api.pipette.PipetteType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AssetsHelper {
    private static final String TAG = "@@AssetsHelper";

    private static final String GATEWAY_FILE = "gateway.json";
    private static final String VIRTUAL_GATEWAY_FILE = "virtualgateway.json";

    /**
     * Parses gateway.json with the configured Gson from GsonHelper, then replaces the asset's id
     * with the configured "gatewayId" so each install reports its own id. Malformed asset text
     * reaches the caller as a JSONException.
     */
    public static Gateway loadGateway() throws JSONException {

        Log.i(TAG, "loadGateway");
        Gateway result;
        String filename = GATEWAY_FILE;
        String contents = loadAsset(filename);
            JSONObject obj = new JSONObject(contents);
            result = GsonHelper.parseGateway(obj);
            result.setId(ConfigurationManager.getInstance().getString("gatewayId"));
        Log.i(TAG, "loadGateway result id:" + result.getId());
            // Only subscriptions under the "heartBeat" action of the "notification" service are
            // renamed. With a configured gatewayId of "gw1", each of them gets the id
            // "gw1-heartBeat", so several such subscriptions would share one id.
            for (Service service : result.getServices()) {

                if (service.getName().equals("notification")) {
                    for (Action action : service.getActions()) {
                        if (action.getName().equals("heartBeat")) {
                            for (Subscription sub : action.getSubscriptions()) {
                                Log.i(TAG, "loadGateway sub:" + sub);
                                sub.setId(ConfigurationManager.getInstance().getString("gatewayId")+"-heartBeat");
                                Log.i(TAG, "loadGateway sub:" + sub);
                           }
                        }
                    }
                }

            }
        return result;
    }

    /**
     * Serializes with a plain Gson instance rather than GsonHelper's configured one. It then
     * round-trips the text through JSONObject before handing it to writeFile, which replaces any
     * earlier copy.
     */
    public static void writeGateway(Gateway gateway) throws JSONException {

        String filename = VIRTUAL_GATEWAY_FILE;
        String contents = new Gson().toJson(gateway);
        JSONObject obj = new JSONObject(contents);
        Log.i(TAG, "writeGateway object=" + obj);
        writeFile(filename, obj);
    }

    /**
     * pipetteType must not be null, since a switch on a null enum throws NullPointerException. Any
     * constant not listed keeps the pipetman template chosen as the default.
     */
    public static EndDevice loadDevice(PipetteType pipetteType) throws JSONException {

        Log.i(TAG, "loadPipette pipetteType=" + pipetteType);

        String filename = "endDevice-pipetman.json";
        switch (pipetteType) {
            case MF_BUTTON:
                filename = "endDevice-button.json";
                break;
            case PIPETMAN:
                Log.i(TAG, "loadAsset PIPETMAN");
                filename = "endDevice-pipetman.json";
                break;
            case ALBY:
                filename = "endDevice-alby.json";
                break;
        }

        EndDevice result;
        String contents = loadAsset(filename);
        // An empty asset yields null rather than an exception, so callers such as
        // unmarshalEndDevice must handle a null device.
        if (!contents.isEmpty()) {
            JSONObject obj = new JSONObject(contents);
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .create();
            result = gson.fromJson(obj.toString(), EndDevice.class);
        }
        else{
            result = null;
        }
        return result;
    }

    /**
     * Returns the asset's whole top-level JSON object as it is, with no mapping to a model class.
     */
    public static JSONObject loadAuth() throws JSONException {

        Log.i(TAG, "loadAuth");
        String filename = "agent-auth.json";
        String contents = loadAsset(filename);
        JSONObject result = new JSONObject(contents);
        return result;
        }

    public static JSONObject loadIoTCfg() throws JSONException {

        Log.i(TAG, "loadIoTAuth");
        String filename = "iot-cfg.json";
        String contents = loadAsset(filename);
        JSONObject result = new JSONObject(contents);
        return result;
    }

        /**
         * Writes to the app's private files directory with MODE_PRIVATE, which replaces existing
         * content. Failures are only logged, so callers get no signal that the write did not
         * happen.
         */
        private static void writeFile(String filename, JSONObject jsonObject) {

            try {

                Context context = ContextManager.getInstance().getContext();

                Log.i(TAG, "writeFile context.getFilesDir()=" + context.getFilesDir());
                File file = new File(context.getFilesDir(), filename);
                Log.i(TAG, "writeFile create file=" + file);

                Log.i(TAG, "writeFile outputStream write");
                FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);

                try {
                    outputStream.write(jsonObject.toString().getBytes());
                } finally {
                    // Closing in finally releases the stream even when the write throws.
                    outputStream.close();
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "writeFile FileNotFoundException");
            } catch (IOException e) {
                Log.e(TAG, "writeFile IOException");
            }
    }

    private static JSONObject loadFile(String filename) throws JSONException {
        Log.i(TAG, "loadFile fileName=" + filename);
        JSONObject result = null;

        try {
            Context context = ContextManager.getInstance().getContext();
            FileInputStream input = context.openFileInput(filename);

            try {

                byte[] buffer = new byte[input.available()];
                input.read(buffer);
                String contents = new String(buffer, "UTF-8");

                result = new JSONObject(contents);
            } finally {
                input.close();
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "writeFile FileNotFoundException");
        } catch (IOException e) {
            Log.e(TAG, "writeFile IOException");
        }
        Log.i(TAG, "loadFile result=" + result);
        return result;
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    private static String loadAsset(String filename) {

        Log.i(TAG, "loadAsset assetName=" + filename);
        String result = null;
        Context context = ContextManager.getInstance().getContext();
        try {
            InputStream input = context.getResources().getAssets().open(filename);

            try {
                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer);
                result = new String(buffer, "UTF-8");

            } finally {
                if (input != null) {
                    input.close();
                }
            }
        } catch (IOException e) {/* IGNORE TO RETURN NULL */}
        return result;
    }


    /**
     * Only the stored virtual gateway file is removed; the bundled assets are read-only and stay
     * untouched.
     */
    public static void deleteFiles(){
        Context context = ContextManager.getInstance().getContext();
        Log.i(TAG, "deleteFiles VIRTUAL_GATEWAY_FILE="+VIRTUAL_GATEWAY_FILE);
        context.deleteFile(VIRTUAL_GATEWAY_FILE);
    }
}
