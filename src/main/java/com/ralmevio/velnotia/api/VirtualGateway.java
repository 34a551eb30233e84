/*
 * Exposes the gateway backend to JavaScript as a Cordova plugin. initialize registers the manager
 * implementations by class name and starts the backend on the Cordova thread pool, and execute
 * maps each action name to a private handler. Most handlers first check GatewayManagerImpl.isReady
 * on the calling thread, then do their work on the pool: they check network access, read
 * positional arguments from CordovaArgs, call the managers and answer the callback. The started
 * flag is shared by the startup task, isRunning and the start and stop actions; setStarted
 * registers the network receiver that stopVirtualGateway unregisters. subscribeMessage leaves its
 * callback open so MessageTask can stream device messages to it.
 */
package com.ralmevio.velnotia.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralmevio.eobject.backend.core.Agent;
import com.ralmevio.eobject.backend.core.eobjectservice.EObjectServiceCaller;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.EndDeviceManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultEndDeviceManagerImpl;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.core.date.DateFormatUtil;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.velnotia.api.helpers.AssetsHelper;
import com.ralmevio.velnotia.api.helpers.DataHelper;
import com.ralmevio.velnotia.api.helpers.EndDeviceHelper;
import com.ralmevio.velnotia.api.helpers.EventMessageHelper;
import com.ralmevio.velnotia.api.helpers.GsonHelper;
import com.ralmevio.velnotia.api.managers.AsyncMessage;
import com.ralmevio.velnotia.api.managers.ContextManager;
import com.ralmevio.velnotia.api.managers.DatabaseManager;
import com.ralmevio.velnotia.api.managers.HttpCallerManager;
import com.ralmevio.velnotia.api.managers.MessageManager;
import com.ralmevio.velnotia.api.managers.PipetteManager;
import com.ralmevio.velnotia.api.managers.impl.ConfigurationManagerImpl;
import com.ralmevio.velnotia.api.managers.impl.GatewayManagerImpl;
import com.ralmevio.velnotia.api.managers.impl.NetworkManagerImpl;
import com.ralmevio.velnotia.api.managers.impl.SubscriptionManagerImpl;
import com.ralmevio.velnotia.api.pipette.PipetteType;
import com.ralmevio.velnotia.device.api.model.mfbutton.ForceInfo;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.pipetman.PipettingEventM2;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class catch the native cordova event
 */
public class VirtualGateway extends CordovaPlugin {

    private final int NOTIFICATION_OPTIONS_DISABLE_AUTOMATIC_CONFIG = 1;

    /**
     * Log tag for every log call in the class, including those made by the inner MessageTask.
     */
    private final static String TAG = "@@@VG";

    private CallbackContext mCallbackContext;
    /**
     * The WebView's context, taken in initialize before anything else uses it. setClassLoader
     * reads its class loader, ContextManager receives it, and setStarted and stopVirtualGateway
     * register and unregister the network receiver on it.
     */
    private Context mContext;
    /**
     * Written by the background startup task, by startVirtualGateway and by stopVirtualGateway, and
     * read on the execute thread through isRunning.
     */
    private volatile boolean started = false;

    // Permission request ids (should not conflict with action request ids)
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	// Activity request ids
    private static final int ACTIVITY_REQUEST_ENABLE_BLUETOOTH = 1;
	private static final int ACTIVITY_REQUEST_ENABLE_LOCATION = 2;

    // Errors messages
    private final static String ERR_NO_DATA = "No Data Available";
    /**
     * Sent as the callback's error text. Some handlers append a suffix: for example ERR_JSON + "
     * Firmware" gives "Unable to parse Firmware", and ERR_JSON + " Device" gives "Unable to parse
     * Device".
     */
    private final static String ERR_NO_DEVICE = "No Device ID";
    private final static String ERR_NOT_EXISTS = "Data not exists";
    private final static String ERR_NOT_GATEWAY = "VirtualGateway not started";
    private final static String ERR_NOT_CONNECTED = "Device not connected";
    private final static String ERR_JSON = "Unable to parse";
    private final static String ERR_IO = "Unable to read/write data";
    private final static String ERR_UNDEFINED = "Undefined error";
    private final static String ERR_AUTHORIZATION = "Unauthorized to get resource";
    private final static String ERR_MALFORMED = "Unable to reach";
    private final static String ERR_UNABLE = "Unable to get resource";
    /**
     * execute places this directly in front of the exception message, with no separator.
     */
    private final static String ERR_RUNTIME = "Runtime error";
    private final static String NETWORK_UNAVAILABLE = "Network unavailable";

    /**
     * Posts the runnable to the Cordova Activity's UI thread and returns without waiting for it to
     * run.
     */
    private void runAction(Runnable runnable) {
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Makes the current thread's context class loader the app context's loader. Each thread has
     * its own context class loader, so this is called in initialize and again at the start of the
     * pool tasks in runVirtualGateway and synchronize. Code on those threads that resolves classes
     * through the context loader then sees the app's classes.
     */
    private void setClassLoader() {
        Log.i(TAG,"initialize getSystemClassLoader");
        ClassLoader cl = mContext.getClassLoader();
        Log.i(TAG,"initialize setContextClassLoader cl=" + cl);
        Thread.currentThread().setContextClassLoader(cl);
    }

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     * This will be call when this class will be instantiated.
     *
     * @param cordova The context of the main Activity.
     * @param webView The WebView of the application.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Setup order matters: the context, the class loader and all five implementation names are
        // set before runVirtualGateway schedules the task whose getInstance calls use them.
        Log.i(TAG,"initialize");

        // Must come first because it sets this.cordova, which DatabaseManager.setActivity and
        // runVirtualGateway both read.
        super.initialize(cordova, webView);
        mContext = webView.getContext();
        mCallbackContext = null;
        // Reset here and set to true only by the startup task once it finishes, or by
        // startVirtualGateway.
        started = false;

        // A RuntimeException from any step is logged and swallowed so the plugin still loads. If
        // it is thrown before runVirtualGateway, the startup task is never scheduled and started
        // stays false.
        try {
            setClassLoader();

            Log.i(TAG,"initialize ContextManager");
            ContextManager.setContext(mContext);

            Log.i(TAG,"initialize ConfigurationManager");
            // Each manager is registered by the name of its implementation class, not by an
            // instance. Later casts elsewhere in this class assume that NetworkManager and
            // GatewayManager resolve to NetworkManagerImpl and GatewayManagerImpl.
            ConfigurationManager.setImplementationName(ConfigurationManagerImpl.class.getName());

            Log.i(TAG,"initialize NetworkManager");
            NetworkManager.setImplementationName(NetworkManagerImpl.class.getName());

            Log.i(TAG,"initialize GatewayManager");
            GatewayManager.setImplementationName(GatewayManagerImpl.class.getName());

            Log.i(TAG,"initialize EndDeviceManager");
            EndDeviceManager.setImplementationName(DefaultEndDeviceManagerImpl.class.getName());

            Log.i(TAG,"initialize SubscriptionManager");
            SubscriptionManager.setImplementationName(SubscriptionManagerImpl.class.getName());

            Log.i(TAG,"initialize DatabaseManager");
            // The database manager is handed the Activity, not the WebView context stored in
            // mContext.
            DatabaseManager.setActivity(this.cordova.getActivity());

            // Returns at once because the startup work runs on the pool. Until that work finishes,
            // isRunning answers "false".
            runVirtualGateway();

        } catch (RuntimeException e) {
            Log.e(TAG, "Runtime error"+e.getMessage());
        }
    }

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     The arguments for the plugin.
     * @param callback The callback context used when calling back into JavaScript.
     * @return True if the action was valid, false if not.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callback) {
        // Dispatches on the exact action string. A RuntimeException thrown on this thread, such as
        // one from a readiness check, becomes an ERR_RUNTIME error and the method still returns
        // true. Exceptions thrown later inside pool tasks run on other threads and are not caught
        // here.
        try {
            if ("isRunning".equals(action)) {
                isRunning(callback);
            } else if ("startVirtualGateway".equals(action)) {
                startVirtualGateway(callback);
            } else if ("stopVirtualGateway".equals(action)) {
                stopVirtualGateway(callback);
            } else if ("synchronize".equals(action)) {
                synchronize(args, callback);
            } else if ("pushData".equals(action)) {
                pushData(args, callback);
            } else if ("sendData".equals(action)) {
                sendData(args, callback);
            } else if ("pushEvents".equals(action)) {
                pushEvents(args, callback);
            } else if ("sendEvents".equals(action)) {
                sendEvents(args, callback);
            } else if ("getVersion".equals(action)) {
                getVersion(callback);
            } else if ("getTime".equals(action)) {
                getTime(callback);
            } else if ("deleteFiles".equals(action)) {
                deleteFiles(callback);
            } else if ("checkFirmwareVersion".equals(action)) {
                checkFirmwareVersion(args, callback);
            } else if ("downloadFirmware".equals(action)) {
                downloadFirmware(args, callback);
            } else if ("subscribeMessage".equals(action)) {
                subscribeMessage(args, callback);
            } else if ("test".equals(action)) {
                test(args, callback);
            } else if ("createEvents".equals(action)) {
                createEvents(args, callback);
            } else {
                // Returning false makes Cordova report the action as unknown; the callback is not
                // answered here.
                return false;
            }
        } catch (RuntimeException e) {
            Log.e(TAG,"Execute RuntimeException:"+e);
            // For example, an exception whose message is "boom" gives the error text "Runtime
            // errorboom".
            callback.error(ERR_RUNTIME + e.getMessage());
        }

        return true;
    }

    /**
     * Permission results are ignored because the body is empty.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional data
     * from it.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are only logged; no request code is acted on.
        Log.i(TAG, "onActivityResult " + requestCode + ", resultCode" + resultCode + ", intent" + data);
    }

    /**
     * Nothing is reset when Cordova calls this, so the started flag and any registered receiver
     * keep their state.
     */
    @Override
    public void onReset() {
    }

    /**
     * The switch has only a default branch, so every code gives "error " followed by the number.
     * For example, 42 gives "error 42".
     */
    private String manageError(final int errorCode) {
        String err = "";
        switch (errorCode) {
            default:
                err = "error ";
        }
        err += errorCode;
        return err;
    }

    /**
     * Brings the backend up on a pool thread in a fixed order: sender init, receiver listener then
     * receiver init, end-device init, subscription starts, and setStarted last. The runnable has
     * no catch, so if any step throws, setStarted is never reached and started stays false.
     */
    private void runVirtualGateway () {
        Log.i(TAG, "runVirtualGateway");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                setClassLoader();

                Log.i(TAG, "messageSender init()");
                GatewayManager.getInstance().getSenderImpl().init();

                Log.i(TAG, "messageReceiver init()");
                MessageReceiver messageReceiver = GatewayManager.getInstance().getReceiverImpl();
                // The listener is attached before init so the receiver has an Agent from the
                // moment it starts.
                messageReceiver.setMessageListener(new Agent());
                messageReceiver.init();

                Log.i(TAG, "EndDeviceManager init()");
                EndDeviceManager.getInstance().init();

                SubscriptionManager sm = SubscriptionManager.getInstance();
                Log.i(TAG, "SubscriptionManager getSubscriptionIds()"+sm.getSubscriptionIds());
                // Each id is looked up again through the manager and started. With no ids, nothing
                // is started but the gateway is still marked as started.
                for (String id : sm.getSubscriptionIds()) {
                    Log.i(TAG, "SubscriptionManager " + id + " start");
                    SubscriptionManager.getInstance().get(id).start();
                }

                setStarted();
            }
        });
    }

    /**
     * Sets the flag, then registers NetworkManagerImpl's receiver with its filter on mContext. It
     * is called by the startup task and by startVirtualGateway only while started is false, and
     * stopVirtualGateway unregisters the receiver. The cast requires the NetworkManager instance
     * to be NetworkManagerImpl, as registered in initialize.
     */
    private void setStarted() {
        started = true;

        /*
        * Network event
        */
        mContext.registerReceiver(((NetworkManagerImpl)NetworkManager.getInstance()).getBroadcastReceiver(),
                ((NetworkManagerImpl)NetworkManager.getInstance()).getFilter());
    }

    /**
     * Reads argument 0 as a device id and argument 1 as a JSON object, turns that object into a
     * Date through GsonHelper's Gson, logs both, and answers success with no payload. A missing or
     * wrongly typed argument raises JSONException.
     */
    private void test(final CordovaArgs args, final CallbackContext callback) {
        Log.i(TAG, "test");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.i(TAG, "TEST");
                try {
                    String deviceId = args.getString(0);
                    Log.i(TAG, "TEST deviceId :" + deviceId);

                    JSONObject dateTimeObject = args.getJSONObject(1);
                    Log.i(TAG, "TEST dateTimeObject :" + dateTimeObject);

                    // How the object's fields become a Date depends on the adapters in the Gson
                    // instance that GsonHelper returns.
                    Date dateTimeDate = GsonHelper.getGson().
                            fromJson(dateTimeObject.toString(), Date.class);
                    Log.i(TAG, "TEST dateTimeDate :" + dateTimeDate);
                    callback.success();
                }  catch (JSONException e) {
                    Log.e(TAG, "JSONException : " + e);
                    callback.error("Error in createEvents");
                }
            }
        });
    }

    /**
     * Answers with a fixed sample: four PipettingEvents, each with three ForceInfos. For i = 0 to
     * 3, the user ids are 0, 128, 256 and 384 and the scores are 0, 100, 200 and 300. Within each
     * event, j = 0 to 2 gives numbers and times 0, 1 and 2 and force values 0, 10 and 20.
     */
    private void createEvents(final CordovaArgs args, final CallbackContext callback) {
        Log.i(TAG, "createEvents");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {

                    List<PipettingEvent> pEvents = new ArrayList<PipettingEvent>();
                    for (int i = 0; i < 4; i++) {

                        PipettingEvent pEvent = new PipettingEvent();
                        pEvent.setUserID(i*128);
                        pEvent.setApplicationID(1);
                        pEvent.setFirmwareVersion("V1.00.09");
                        pEvent.setDate(new Date());
                        pEvent.setScore(i*100);

                        List<ForceInfo> forceInfos = new ArrayList<ForceInfo>();
                        for (int j = 0; j < 3; j++) {
                            ForceInfo forceInfo = new ForceInfo();
                            forceInfo.setNumber(j);
                            forceInfo.setTimeSinceStart(j);
                            forceInfo.setValue(j*10);
                            forceInfos.add(forceInfo);
                        }
                        pEvent.setForceInfos(forceInfos);
                        pEvents.add(pEvent);
                    }
                    // GsonHelper.toJson can throw JSONException, which the catch below turns into
                    // the error reply.
                    callback.success(GsonHelper.toJson(pEvents));

                }  catch (JSONException e) {
                    Log.e(TAG, "JSONException : " + e);
                    callback.error("Error in createEvents");
                }
            }
        });
    }

    /**
     * The cast requires GatewayManagerImpl to be the registered implementation. If it is not, the
     * ClassCastException is thrown on the execute thread and becomes an ERR_RUNTIME reply.
     */
    private GatewayManagerImpl getGatewayManagerImpl() {
        return (GatewayManagerImpl) GatewayManager.getInstance();
    }

    private void isRunning(CallbackContext callback) {
        Log.i(TAG, "isRunning");
        // Answers at once with the text "true" or "false" from the volatile flag, without waiting
        // for a pending startup task.
        callback.success(String.valueOf(started));
    }

    private void startVirtualGateway(CallbackContext callback) {
        Log.i(TAG, "startVirtualGateway");
        // Sets going again what stopVirtualGateway undid. The sender, the receiver and the
        // subscriptions keep running through a stop, so a running gateway is only answered.
        if (!started) {
            // Reopens what stopVirtualGateway closed with closeDatabase, before the network
            // receiver is registered again.
            DatabaseManager.getInstance().init();
            setStarted();
        }
        callback.success();
    }

    /**
     * Returns silently when the gateway is not ready. Otherwise, on a pool thread, it synchronizes
     * only when network access is allowed. No callback is involved, so no caller learns the
     * outcome.
     */
    private void synchronizeData() {
        Log.i(TAG, "synchronizeData");
        if (!getGatewayManagerImpl().isReady()) {
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.i(TAG, "isAllowedToAccessNetwork?");
                if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
                    Log.i(TAG, "Yes, synchronizeData");
                    PipetteManager.synchronizeData();
                }
            }
        });
    }

    /**
     * Like synchronizeData but without the network check. The deletion runs on a pool thread and
     * its outcome is not reported.
     */
    private void deleteData() {
        Log.i(TAG, "deleteData");
        if (!getGatewayManagerImpl().isReady()) {
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                    PipetteManager.deleteData();
            }
        });
    }

    /**
     * Clears the flag first so isRunning answers "false" at once. Unregistering throws
     * IllegalArgumentException when the receiver is not registered, for example on a second stop.
     * That exception is caught so the database is still closed and the callback is still answered.
     */
    private void stopVirtualGateway(CallbackContext callback) {
        Log.i(TAG, "stopVirtualGateway");
        started = false;

        try {
            mContext.unregisterReceiver(((NetworkManagerImpl)NetworkManager.getInstance()).getBroadcastReceiver());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "stopVirtualGateway receiver not registered");
        }

        // Always close the db
        DatabaseManager.getInstance();
        DatabaseManager.closeDatabase();

        callback.success();
    }

    /**
     * Arguments are the device id, the type name and, for MF_BUTTON and PIPETMAN only, a firmware
     * JSON string. On success it replies with the loaded device as JSON. The network check happens
     * inside the pool task, so NETWORK_UNAVAILABLE arrives asynchronously.
     */
    private void synchronize(final CordovaArgs args, final CallbackContext callback) {
        // Like every action below, a gateway that is not ready is answered with ERR_NOT_GATEWAY
        // and nothing is scheduled.
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.i(TAG, "synchronize");
                setClassLoader();

                if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
                    try {
                        String deviceId = args.getString(0);
                        Log.i(TAG, "synchronize deviceId :" + deviceId);

                        String type = args.getString(1);
                        Log.i(TAG, "synchronize deviceType :" + type);

                        PipetteType pType = PipetteType.getPipetteType(type);

                        EndDevice device = PipetteManager.loadDevice(deviceId,pType);
                        Log.i(TAG, "synchronize device :" + device);

                        // Only these two types read argument 2 and check firmwares; any other type
                        // skips straight to the reply.
                        switch (pType) {
                            case MF_BUTTON:
                            case PIPETMAN:
                                String json = args.getString(2);
                                HttpCallerManager.checkFirmwares(deviceId,json);
                                break;
                            default:
                                break;
                        }

                        String dataJSON = GsonHelper.toJsonObject(device).toString();
                        callback.success(dataJSON);

                    } catch (IOException e) {
                        Log.e(TAG, "synchronize IOException="+e);
                        callback.error(ERR_IO);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException="+e);
                        callback.error(ERR_JSON+" Device");
                    }
                } else {
                    callback.error(NETWORK_UNAVAILABLE);
                }
            }
        });

    }

    /**
     * Arguments are the device id, the type name and a JSON array string that GsonHelper.parseMap
     * turns into a string map. Unlike sendData, there is no network check. On JSONException the
     * exception's own message becomes the error text.
     */
    private void pushData(final CordovaArgs args, final CallbackContext callback) {
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.i(TAG, "pushData");
                try {
                    String deviceId = args.getString(0);
                    Log.i(TAG, "pushData deviceId=" + deviceId);

                    String deviceType = args.getString(1);
                    Log.i(TAG, "pushData deviceType=" + deviceType);

                    String dataString = args.getString(2);

                    Log.i(TAG, "pushData dataString=" + dataString);

                    // Argument 2 must be JSON array text; text holding a JSON object or anything
                    // else throws JSONException here.
                    JSONArray jsonArray = new JSONArray(dataString);
                    Log.i(TAG, "pushData JSONArray=" + jsonArray);

                    Map<String, String> dataMap = GsonHelper.parseMap(jsonArray);
                    Log.i(TAG, "pushData values= " + dataMap);

                    MessageManager.getInstance().pushData(deviceId, PipetteType.getPipetteType(deviceType), dataMap);
                    callback.success("OK");
                } catch (JSONException e) {
                    callback.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Loads the device for the given id and type and sends its data only when network access is
     * allowed. A null device gives ERR_NOT_EXISTS, and success is answered with "OK" after
     * PipetteManager.sendData returns.
     */
    private void sendData(final CordovaArgs args, final CallbackContext callback) {
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.i(TAG, "sendData");
                EndDevice device;

                // Logs the gateway's device count before the network check.
                Log.i(TAG, "sendData Gateway devices="+GatewayManager.getInstance().getGateway().getDevices().size());

                if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
                    try {
                        String deviceId = args.getString(0);
                        Log.i(TAG, "sendData deviceId=" + deviceId);

                        String deviceType = args.getString(1);
                        Log.i(TAG, "sendData deviceType=" + deviceType);

                        PipetteType pType = PipetteType.getPipetteType(deviceType);
                        Log.i(TAG, "sendData pipetteType=" + pType);

                        device = PipetteManager.loadDevice(deviceId,pType);
                        Log.i(TAG, "sendData device=" + device);

                        if (device == null) {
                            callback.error(ERR_NOT_EXISTS);
                        } else {
                            Log.i(TAG, "sendData START deviceId="+deviceId);
                            PipetteManager.sendData(device, pType);
                            Log.i(TAG, "sendData END deviceId="+deviceId);
                            callback.success("OK");
                        }
                    } catch (NullPointerException e) {
                        callback.error(ERR_NO_DEVICE);
                    } catch (IOException e) {
                        callback.error(ERR_IO);
                    } catch (JSONException e) {
                        callback.error(ERR_JSON);
                    }
                } else {
                    callback.error(NETWORK_UNAVAILABLE);
                }
            }
        });
    }

    /**
     * Parses argument 2 as a JSON array of events whose format is chosen by the type in argument
     * 1, then pushes them for the device id in argument 0. There is no network check.
     */
    private void pushEvents(final CordovaArgs args, final CallbackContext callback) {
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.i(TAG, "pushEvents");
                try {
                    String deviceId = args.getString(0);
                    EndDeviceHelper.getEndDevice(deviceId);
                    Log.i(TAG, "pushEvents deviceId=" + deviceId);

                    String deviceType = args.getString(1);
                    Log.i(TAG, "sendData deviceType=" + deviceType);

                    PipetteType pType = PipetteType.getPipetteType(deviceType);

                    String dataString = args.getString(2);

                    Log.i(TAG, "pushEvents dataString=" + dataString);

                    JSONArray jsonArray = new JSONArray(dataString);

                    Log.i(TAG, "pushEvents JSONArray=" + jsonArray);

                    // MF_BUTTON events go through parseEventsMFButton and pushEventsMFButton, and
                    // PIPETMAN events go through parseEventsM2 and pushEventsM2. Any other type
                    // parses and pushes nothing but still answers "OK".
                    if (pType == PipetteType.MF_BUTTON) {

                        List<PipettingEvent> eventsMFButton = EventMessageHelper.parseEventsMFButton(jsonArray);
                        MessageManager.getInstance().pushEventsMFButton(deviceId, eventsMFButton);

                    } else if (pType == PipetteType.PIPETMAN) {

                        List<PipettingEventM2> eventsM2 = EventMessageHelper.parseEventsM2(jsonArray);
                        MessageManager.getInstance().pushEventsM2(deviceId, eventsM2);

                    }

                    callback.success("OK");
                } catch (IOException e) {
                    callback.error(ERR_IO);
                } catch (JSONException e) {
                    callback.error(ERR_JSON);
                }
            }
        });
    }

    /**
     * Follows the same steps as sendData, but a null device gives ERR_NOT_CONNECTED and there is
     * no NullPointerException branch.
     */
    private void sendEvents(final CordovaArgs args, final CallbackContext callback) {
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.i(TAG, "sendEvents");
                EndDevice device;

                Log.i(TAG, "sendEvents Gateway devices="+GatewayManager.getInstance().getGateway().getDevices().size());

                if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
                    try {
                        String deviceId = args.getString(0);
                        Log.i(TAG, "sendEvents deviceId=" + deviceId);

                        String deviceType = args.getString(1);
                        Log.i(TAG, "sendEvents deviceType=" + deviceType);

                        PipetteType pType = PipetteType.getPipetteType(deviceType);
                        Log.i(TAG, "sendEvents pipetteType=" + pType);

                        device = PipetteManager.loadDevice(deviceId,pType);
                        Log.i(TAG, "sendEvents device=" + device);

                        if (device == null) {
                            callback.error(ERR_NOT_CONNECTED);
                        } else {
                            PipetteManager.sendEvents(device, pType);
                            callback.success("OK");
                        }
                    } catch (IOException e) {
                        callback.error(ERR_IO);
                    } catch (JSONException e) {
                        callback.error(ERR_JSON);
                    }
                } else {
                    callback.error(NETWORK_UNAVAILABLE);
                }
            }
        });
    }

    /**
     * Looks up the device id in argument 0 through EndDeviceHelper; a null result gives
     * ERR_NOT_CONNECTED. Otherwise it passes the JSON in argument 1 to checkFirmwares and answers
     * "OK" with no result data. An IOException gives "Unable to parse Firmware" and a
     * JSONException gives "Unable to parse Gateway".
     */
    private void checkFirmwareVersion(final CordovaArgs args, final CallbackContext callback) {
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.i(TAG, "checkFirmwareVersion");
                if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
                    try {
                        String deviceId = args.getString(0);
                        EndDevice device = EndDeviceHelper.getEndDevice(deviceId);
                        Log.i(TAG, "checkFirmwareVersion device=" + device);

                        if (device == null) {
                            callback.error(ERR_NOT_CONNECTED);
                        } else {
                            String json    = args.getString(1);

                            Log.i(TAG, "checkFirmwareVersion device=" + device);

                            HttpCallerManager.checkFirmwares(deviceId,json);

                            callback.success("OK");
                        }
                    } catch (IOException e) {
                        Log.i(TAG, "IOException=" + e);
                        callback.error(ERR_JSON+" Firmware");
                    } catch (JSONException e) {
                        Log.i(TAG, "JSONException=" + e);
                        callback.error(ERR_JSON+" Gateway");
                    }
                } else {
                    callback.error(NETWORK_UNAVAILABLE);
                }
            }
        });
    }

    /**
     * Asks for a firmware release by the device's model name and firmware name, an empty string
     * and argument 1, then answers with the returned path. Argument 1 is read before the
     * null-device check, so a missing argument 1 gives a JSON error even when the device is
     * unknown. Both exception types give "Unable to parse Firmware".
     */
    private void downloadFirmware(final CordovaArgs args, final CallbackContext callback) {
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.i(TAG, "downloadFirmware");
                if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
                    try {
                        String deviceId = args.getString(0);
                        EndDevice device = EndDeviceHelper.getEndDevice(deviceId);
                        Log.i(TAG, "downloadFirmware device=" + device);

                        String type = args.getString(1);
                        Log.i(TAG, "downloadFirmware url=" + type);

                        if (device == null) {
                            callback.error(ERR_NOT_CONNECTED);
                        } else {
                            String path = HttpCallerManager.getFirmwareRelease(device.getModelName(), device
                                    .getFirmwareName(), "", type);
                            callback.success(path);
                        }
                    } catch (IOException e) {
                        Log.i(TAG, "IOException=" + e);
                        callback.error(ERR_JSON+" Firmware");
                    } catch (JSONException e) {
                        Log.i(TAG, "JSONException=" + e);
                        callback.error(ERR_JSON+" Firmware");
                    }
                } else {
                    callback.error(NETWORK_UNAVAILABLE);
                }
            }
        });
    }

    /**
     * Does not answer right away. The callback is wrapped in a MessageTask and handed to
     * MessageManager, and it stays open for the messages that arrive later.
     */
    private void subscribeMessage(final CordovaArgs args, final CallbackContext callback) {
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }
        Log.i(TAG, "subscribeMessage");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                    Log.i(TAG, "subscribeMessage create MessageTask");
                    MessageTask messageTask = new MessageTask(callback);
                    MessageManager.getInstance().setMessageTask(messageTask);
                }
        });
    }

    /**
     * Holds one subscriber callback. Each DeviceMessage is serialized to JSON and sent as an OK
     * result that keeps the callback open. When there is no callback or serialization fails, a
     * RuntimeException is thrown to whoever called onReceive.
     */
    private class MessageTask implements AsyncMessage {
        private CallbackContext mCallbackContext;

        MessageTask(CallbackContext callbackContext) {
            mCallbackContext = callbackContext;
        }

        @Override
        public void onReceive(final DeviceMessage deviceMessage) throws RuntimeException {
            Log.i(TAG, "onReceive request = "+deviceMessage);
            String response = null;
            PluginResult pr;

            // The constructor accepts null, so the check is made here on each message.
            if (mCallbackContext == null) throw new RuntimeException("onReceive no callbackcontext available");

            try {
                response = GsonHelper.toJson(deviceMessage);
                pr = new PluginResult(PluginResult.Status.OK, response);
                // Keep the callback so further messages reach the same subscriber
                pr.setKeepCallback(true);
                Log.i(TAG, " sendPluginResultpResult pResult="+pr);
                mCallbackContext.sendPluginResult(pr);

            } catch (JSONException ignore) {
                // The JSONException is replaced by a RuntimeException without a cause, and the
                // subscriber is sent nothing for that message.
                throw new RuntimeException("onReceive JSONException");
            }
        }
    }

    /**
     * The readiness check runs on the calling thread, so an error can be answered before any pool
     * work starts. The version string from the service is answered unchanged.
     */
    private void getVersion(final CallbackContext callback) {
        Log.i(TAG, "getVersion");
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
                    try {
                        // The call to the service runs on the pool because it goes over the network.
                        final String version = EObjectServiceCaller.getVersion();
                        Log.i(TAG, "EObject version is " + version );
                        callback.success(version);
                    } catch (IOException e) {
                        Log.i(TAG, "getVersion IOException");
                        callback.error(ERR_IO);
                    }
                 } else {
                    callback.error(NETWORK_UNAVAILABLE);
                }
            }
        });
    }

    /**
     * Fetches the service's time string, parses it with the ISO formatter set to UTC, and answers
     * with DataHelper.formatDate of the result. A ParseException gives ERR_MALFORMED and an
     * IOException gives ERR_IO.
     */
    private void getTime(final CallbackContext callback) {
        if (!getGatewayManagerImpl().isReady()) {
            callback.error(ERR_NOT_GATEWAY);
            return;
        }

        Log.i(TAG, "getTime Gateway Available");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
                    try {
                        final String date = EObjectServiceCaller.getTime(2000);
                        Log.i(TAG, "EObject time is " + date);

                        SimpleDateFormat utcSDF = DateFormatUtil.getIsoFormatter();
                        // Setting UTC makes a time string with no zone in it be read as UTC rather
                        // than in the device's default zone.
                        utcSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
                        final Date dateLocale = utcSDF.parse(date);
                        Log.i(TAG, "EObject time dateLocale=" + dateLocale);

                        Log.i(TAG, "EObject time utcSDF.format(dateLocale)=" + DataHelper.formatDate(dateLocale) );

                        // formatDate is called on the same Date both here and in the log line
                        // above, so the logged text and the reply match.
                        callback.success(DataHelper.formatDate(dateLocale));

                    } catch (ParseException e) {
                        Log.i(TAG, "getTime ParseException");
                        callback.error(ERR_MALFORMED);
                    } catch (IOException e) {
                        Log.i(TAG, "getTime IOException");
                        callback.error(ERR_IO);
                    }
                } else {
                    callback.error(NETWORK_UNAVAILABLE);
                }
            }
        });
    }


    /**
     * Runs without a readiness or network check. Any exception from AssetsHelper.deleteFiles is
     * answered with ERR_MALFORMED.
     */
    private void deleteFiles(final CallbackContext callback) {
        Log.i(TAG, "deleteFiles Gateway Available");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    AssetsHelper.deleteFiles();
                } catch (Exception e) {
                    Log.i(TAG, "deleteFiles ParseException");
                    callback.error(ERR_MALFORMED);
                    // Returning here keeps the success reply below from following the error.
                    return;
                }
                Log.i(TAG, "deleteFiles OK");
                callback.success("OK");
            }
        });
    }
}
