/*
 * Connects a Cordova web app to Bluetooth Low Energy pipettes and to one device in firmware-update
 * mode. Each JavaScript call reaches execute as an action name, is matched to a BleAction
 * constant, and is mostly passed to a PipettePM2Device found by MAC address in the
 * connected-pipette list, or to the single DfuDevice. A scan has to run before the other calls:
 * startScan stores the web view context and creates the RxBleClient that connect reuses later.
 * Each accepted advertisement goes back on a kept scan callback as JSON with decoded manufacturer
 * fields, and connect reads that JSON's protocol tag to choose the pipette's UUID set. Firmware
 * images are read from the app's FIRMWARE folder into the shared image field before a DFU update.
 */
package velnotia.api.comm.mobile.plugin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentType;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.FirmwareData;
import com.ralmevio.velnotia.device.internal.tools.helper.FirmwareLoader;

import velnotia.api.comm.mobile.plugin.firmwareUpdate.DfuDevice;
import velnotia.api.comm.mobile.plugin.helper.HelperClass;
import velnotia.api.comm.mobile.plugin.pipettePM2.PipettePM2Device;

import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.log4j.BasicConfigurator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin keeps state across separate execute calls: the scan callback and client, the
 * connected pipettes, the one DFU device, the loaded firmware image and two flags. Several calls
 * depend on earlier ones having set these fields. For example, connect needs the client created by
 * a scan, and the downloadFirmware action reads a version flag set by an earlier DFU download.
 */
public class velnotiaApiPlugin extends CordovaPlugin {

    private static final String TAG = "VelnotiaApi";

    /**
     * These request codes go to cordova.requestPermission and cordova.startActivityForResult.
     * onRequestPermissionResult acts only on the coarse-location code; the storage and
     * location-settings codes get no handling in this class.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int ACTIVITY_REQUEST_ENABLE_LOCATION = 2;
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 3;


    /**
     * These two hex strings are compared with HelperClass.bytesToHex of the whole 128-bit
     * service-UUID advertising record. The match decides which manufacturer-data layout the scan
     * parses: 11 bytes for the first constant, 12 or 13 bytes for the second.
     */
    private static final String OLD_UUIDS = "9FCADC240EE5A9E093F3A3B50100406F";
    private static final String NEW_UUIDS = "9ECADC240EE5A9E093F3A3B50100406E";

    /**
     * These are advertising-data type codes and serve as keys in the map built by getRecords. 255
     * is manufacturer-specific data, 7 is the complete list of 128-bit service UUIDs, and 9 is the
     * complete local name. getRecords masks the type byte with 0xFF so that 255 can match.
     */
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 255;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 7;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 9;
    /**
     * An advertised device with exactly this name is treated as a firmware-update target. The scan
     * reports it without any manufacturer parsing, and connect opens it as a DfuDevice instead of
     * a pipette.
     */
    private static final String DFU_DEVICE_NAME = "DfuGilsn";

    /**
     * startScan is the only method that sets this context. The pipette constructor in connect and
     * the Toast calls in downloadFirmware use it, so before the first scan they receive null.
     */
    private Context mContext;

    /**
     * This is the JavaScript callback for the current scan, kept open so it can carry many
     * results. The location-dialog cancel and a denied permission both send an error on it and
     * then set it to null.
     */
    private CallbackContext mScanCallbackContext = null;

    /**
     * The scan arguments are saved so the location-permission path can start the real scan later
     * without getting them passed again.
     */
    private CordovaArgs mScanArgs;

    /**
     * startScanImpl replaces this client on every scan. connect uses it to get the RxBleDevice for
     * a DFU target, so it is null until the first scan has started.
     */
    private RxBleClient rxBleClient;

    /**
     * This holds the subscription from the most recent scan. stopScan disposes it. Starting a new
     * scan overwrites the field without disposing the old subscription first.
     */
    Disposable        mScansubscription;
    /**
     * The firmware bytes built by getImage. connect hands them to a new DfuDevice, and the DFU
     * download sets them again just before updateFirmware. Until an image has been loaded this is
     * null.
     */
    public byte[]       image ;

    /**
     * connect sets this from the scanned protocol_version: 13398 gives true and 14444 gives false.
     * Any other value, and DFU connects, leave the previous value unchanged. The value goes to
     * initNusUUIDs for the next pipette created.
     */
    private boolean mOldDevice = false;
    /**
     * The plugin's downloadFirmware sets this to true when the chosen .hex file name contains the
     * V3.08.03 text, and to false for any other file. execute's downloadFirmware case reads it on
     * later calls, so the flag carries over from the last DFU file chosen.
     */
    private boolean mVersion3_08_03 = false;

    /**
     * Holds the single firmware-update device opened by connect. The close action checks it first
     * and sets it back to null.
     */
    DfuDevice   mDfuDevice;
    PipettePM2Device mPipetteDevice;


    /**
     * Holds pipettes whose connection connect has started. getPipetteFromConnectedDevice searches
     * it by MAC address, and close removes an entry. A pipette is added right after
     * PipettePm2Connect is called, whether or not the link succeeds later.
     */
    List<PipettePM2Device> mConnectedPipetteList = new ArrayList<PipettePM2Device>();


    /**
     * Lists every action name the JavaScript side may send. Each constant also stores a string
     * equal to its name. Dispatch in execute uses BleAction.valueOf(action), which matches the
     * constant's name, so getAction and mAction play no part in routing.
     */
    public enum BleAction {
        startScan("startScan"),
        getVersions("getVersions"),
        stopScan("stopScan"),
        connect("connect"),
        close("close"),
        getTimeFromLastService("getTimeFromLastService"),
        getCurrentDate("getCurrentDate"),
        getFirmwareVersion("getFirmwareVersion"),
        getFreescaleFirmwareVersion("getFreescaleFirmwareVersion"),
        getNextServiceDate("getNextServiceDate"),
        setNextServiceDate("setNextServiceDate"),
        getPipetteStatus("getPipetteStatus"),
        getPipetteStatusAndReset("getPipetteStatusAndReset"),
        setConnectedMode("setConnectedMode"),
        setPIPETMode("setPIPETMode"),
        setMultiDispenseMode("setMultiDispenseMode"),
        resetAPIQueue("resetAPIQueue"),
        getDataFromManufacturerBytes("getDataFromManufacturerBytes"),
        getPipetmanFullIdentifierWithBasicCommand("getPipetmanFullIdentifierWithBasicCommand"),
        downloadFirmware("downloadFirmware"),
        loadFirmwareImage("loadFirmwareImage"),
        getPipetteModel("getPipetteModel"),
        setPipetteModel("setPipetteModel"),
        checkBootMode("checkBootMode"),
        getSerialNumber("getSerialNumber"),
        getMaxVolume("getMaxVolume"),
        getVolumeRange("getVolumeRange"),
        getLastServiceDate("getLastServiceDate"),
        setLastServiceDate("setLastServiceDate"),
        getSvcIntervalType("getSvcIntervalType"),
        setSvcIntervalType("setSvcIntervalType"),
        getMountingDate("getMountingDate"),
        getManufacturer("getManufacturer"),
        getDateTime("getDateTime"),
        setDateTime("setDateTime"),
        getElectronicOrManual("getElectronicOrManual"),
        getPipetteModelType("getPipetteModelType"),
        getPipettingCounterForOneDay("getPipettingCounterForOneDay"),
        setCountersForOneDay("setCountersForOneDay"),
        resetAllCounters("resetAllCounters"),
        getPipettingCounterForaPeriod("getPipettingCounterForaPeriod"),
        getPipettingCounterForOneMonth("getPipettingCounterForOneMonth"),
        getPipettingCounterForOneYear("getPipettingCounterForOneYear"),
        getCalculModeOfServiceDate("getCalculModeOfServiceDate"),
        getThresholdDurationForDateMode("getThresholdDurationForDateMode"),
        activateBootloader("activateBootloader"),
        setSerialNumber("setSerialNumber"),
        getDayOfYear("getDayOfYear"),
        getMonthOfYear("getMonthOfYear"),
        updateFreescale("updateFreescale"),
        sendImageSizeToDFU("sendImageSizeToDFU"),
        getPipetteCyclesNumberBetweenServices("getPipetteCyclesNumberBetweenServices"),
        setPipetteCyclesNumberBetweenServices("setPipetteCyclesNumberBetweenServices"),
        getPipetteDayNumberBetweenServices("getPipetteDayNumberBetweenServices"),
        setPipetteDayNumberBetweenServices("setPipetteDayNumberBetweenServices"),
        getPipetteCountersOfOneDay("getPipetteCountersOfOneDay"),
        resetPipetteCountersOfOneDay("resetPipetteCountersOfOneDay"),
        setPipetteCountersOfOneDay("setPipetteCountersOfOneDay"),
        getPipetteCountersOfOneMonth("getPipetteCountersOfOneMonth"),
        resetPipetteCountersOfOneMonth("resetPipetteCountersOfOneMonth"),
        getPipetteCountersOfOneYear("getPipetteCountersOfOneYear"),
        resetAllPipetteCounters("resetAllPipetteCounters"),
        getPipetteCountersOfAPeriod("getPipetteCountersOfAPeriod"),
        getPipetteTotalCyclesCounter("getPipetteTotalCyclesCounter"),
        setMountingDate("setMountingDate"),
        resetPipetteTotalCyclesCounter("resetPipetteTotalCyclesCounter"),
        Undo("Undo"),
        getCountersFromFirstPipetting("getCountersFromFirstPipetting"),
        getFreeAPPCounterFromFirstPipeting("getFreeAPPCounterFromFirstPipeting"),
        getPilotCounterFromFirstPipeting("getPilotCounterFromFirstPipeting"),
        getPipetCoachCounterFromFirstPipeting("getPipetCoachCounterFromFirstPipeting"),
        getFreeAppCounterBetweenTwoDate("getFreeAppCounterBetweenTwoDate"),
        getPipetteCoachCounterBetweenTwoDate("getPipetteCoachCounterBetweenTwoDate"),
        getPipettePilotCounterBetweenTwoDate("getPipettePilotCounterBetweenTwoDate"),
        setApplicationId("setApplicationId"),
        getCounterTotalCyclePerDay("getCounterTotalCyclePerDay"),
        runPipetteCustomAspirate("runPipetteCustomAspirate"),
        startPIPETMode("startPIPETMode"),
        startMultiDispenseMode("startMultiDispenseMode"),
        getVolumeLimit("getVolumeLimit"),
        getReadjustmentIndicator("getReadjustmentIndicator"),
        getLockConfigurationStatus("getLockConfigurationStatus"),
        getButtonBeepStatus("getButtonBeepStatus"),
        setVolumeLimit("setVolumeLimit"),
        setButtonBeepStatus("setButtonBeepStatus"),
        setLockConfigurationStatus("setLockConfigurationStatus"),
        getAllPipetteProtocols("getAllPipetteProtocols"),
        downloadProtocol("downloadProtocol"),
        eraseProtocol("eraseProtocol"),
        activateFreescaleBoot("activateFreescaleBoot"),
        runDataMigration("runDataMigration")

        ;

        private String mAction;
        BleAction(String action) {
            this.mAction = action;
        }

        public String getAction() {
            return this.mAction;
        }
    }


    /**
     * Cordova calls this for each JavaScript exec. The action name picks a case. Most device cases
     * read args[0] as a JSON object with an "address" key and look the pipette up by that MAC
     * address. They then either forward the same args and callback to the device, or send the
     * "pipettePM2 device not found" error. A JSONException from a missing key or malformed
     * argument leaves this method instead of reaching the callback.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "ACTION = "+action );

        PipettePM2Device pm2Device;


        // The firmware folder is the app's private files directory plus "/FIRMWARE/". It is
        // computed on every call and passed to the pipette's downloadFirmware in two cases.
        String dir    = cordova.getActivity().getApplicationContext().getFilesDir()+"/FIRMWARE/";


        // valueOf throws IllegalArgumentException for a name that is not a BleAction constant, and
        // NullPointerException for a null name. Such calls never reach the switch or the return
        // below.
        switch (BleAction.valueOf(action)) {

            case startScan:
                startScan(args,callbackContext);
                break;
            case stopScan:
                stopScan(args,callbackContext);
                break;

            case close:
                // Close needs args[0] to be the scanned pipette JSON. The address is read for
                // logging and for the pipette lookup.
                JSONObject pipette = new JSONObject(args.get(0).toString());
                Log.d(TAG, "close pipette : "+pipette.get("address").toString() );

                // An open DFU device takes priority: it is closed and cleared whatever address was
                // passed, and the pipette list is left alone.
                if(mDfuDevice != null){
                    mDfuDevice.close(args,callbackContext);
                    mDfuDevice = null;
                }else {
                    // The pipette is removed from the list after its close call, so later actions
                    // with that address get "not found". An unknown address sends nothing back on
                    // the callback.
                    pm2Device = getPipetteFromConnectedDevice(pipette.get("address").toString());
                    if (pm2Device != null) {
                        pm2Device.close(args, callbackContext);
                        mConnectedPipetteList.remove(pm2Device);
                    }
                }
                break;

            case getVersions:
                getallVersion(args,callbackContext);
                break;

            case connect:
                connect(args,callbackContext);
                break;
            case getTimeFromLastService:
                // This is the lookup pattern most cases below repeat: parse args[0], take
                // "address", find the connected pipette, then call its method with the original
                // args and callback. The device method is responsible for answering the callback.
                JSONObject pipetteLastService = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(pipetteLastService.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getTimeFromLastService(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getCurrentDate:
                JSONObject pipetteCurrentDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(pipetteCurrentDate.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getCurrentDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getFreescaleFirmwareVersion:
                JSONObject pipetteFirmwareFS = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(pipetteFirmwareFS.get("address").toString());
                Log.d(TAG, "ACTION = "+action+"pipette info : "+pipetteFirmwareFS.toString() );
                if(pm2Device != null) {
                    // Firmware-version queries go through the device's identification sub-object
                    // and not through the device itself. The Freescale variant calls
                    // getFresscaleFirmwareVersion exactly as spelled.
                    pm2Device.getPipetteIdentification().getFresscaleFirmwareVersion(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;


            case getFirmwareVersion:
                JSONObject pipetteFirmware = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(pipetteFirmware.get("address").toString());
                Log.d(TAG, "ACTION = "+action+"pipette info : "+pipetteFirmware.toString() );
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().getFirmwareVersion(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getNextServiceDate:
                JSONObject pipetteNextDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(pipetteNextDate.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().getNextServiceDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
               break;

            case setNextServiceDate:
                JSONObject pipetteSetNextDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(pipetteSetNextDate.get("address").toString());

                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().setNextServiceDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getPipetteStatus:
                JSONObject pipetteStatus = new JSONObject(args.get(0).toString());
                Log.d(TAG, "ACTION = "+action+"pipette info : "+pipetteStatus.toString() );

                pm2Device = getPipetteFromConnectedDevice(pipetteStatus.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteStatus(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getPipetteStatusAndReset:
                JSONObject pipetteStatusAndReset = new JSONObject(args.get(0).toString());
                Log.d(TAG, "ACTION = "+action+"pipette info : "+pipetteStatusAndReset.toString() );

                pm2Device = getPipetteFromConnectedDevice(pipetteStatusAndReset.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteStatusAndReset(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case setConnectedMode:
                JSONObject setConnectedMode = new JSONObject(args.get(0).toString());
                Log.d(TAG, "ACTION = "+action+"pipette info : "+setConnectedMode.toString() );

                // This action applies connected mode to every pipette in the list, all sharing the
                // same callback. The address in args[0] is only logged and does not choose a
                // device.
                for(PipettePM2Device PM2Device : mConnectedPipetteList) {
                    if (PM2Device != null) {
                        PM2Device.setConnectedMode(args, callbackContext);
                    } else
                        callbackContext.error("pipettePM2 device not found");
                }
                // With no pipettes connected the loop does nothing, so this check is the only path
                // that sends a result for an empty list.
                if(mConnectedPipetteList.size() == 0)
                   callbackContext.error("pipettePM2 device not found");

                break;

            case setPIPETMode:
                JSONObject setPIPETMode = new JSONObject(args.get(0).toString());
                Log.d(TAG, "ACTION = "+action+"  pipette info : "+setPIPETMode.toString() );

                pm2Device = getPipetteFromConnectedDevice(setPIPETMode.get("address").toString());

                // Once PIPET mode has been requested, the device's mOperationCallbackContext is
                // set to null. The multi-dispense and Undo cases below do the same after their
                // calls.
                if(pm2Device != null) {
                    Log.d(TAG, " setPIPETMode ; address  = "+pm2Device.mRxBleDevice.getMacAddress());
                    pm2Device.setPIPETMode(args, callbackContext);
                    pm2Device.mOperationCallbackContext = null;
                }
                else
                    callbackContext.error("pipettePM2 device not found");
            break;

            case setMultiDispenseMode:
                JSONObject setMultiDispenseMode = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setMultiDispenseMode.get("address").toString());

                if(pm2Device != null) {
                    pm2Device.setMultiDispenseMode(args, callbackContext);
                    pm2Device.mOperationCallbackContext =null;
                }
                else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case resetAPIQueue:
                JSONObject resetAPIQueue = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(resetAPIQueue.get("address").toString());

                if(pm2Device != null) {
                    pm2Device.resetAPIQueue(args, callbackContext);
                }
                else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getPipetmanFullIdentifierWithBasicCommand:
                JSONObject getFulIdentifire = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getFulIdentifire.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().getPipetmanFullIdentifierWithBasicCommand(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case downloadFirmware:
                // This decides between the pipette download and the DFU download. A file name in
                // args[1] without ".hex", or no open DFU device, goes to the pipette. A ".hex"
                // name with a DFU device open goes to the plugin's own downloadFirmware. For
                // example, "X.S19" with a DFU device open takes the pipette path.
                if(!args.get(1).toString().contains(".hex") || mDfuDevice == null) {
                    JSONObject downloadFirmware = new JSONObject(args.get(0).toString());
                    pm2Device = getPipetteFromConnectedDevice(downloadFirmware.get("address").toString());
                    if(pm2Device != null) {
                        // When the last DFU file chosen was the V3.08.03 image, the pipette
                        // download is skipped and "FREESCALE OK" is returned at once. The flag
                        // comes from an earlier call to the plugin's downloadFirmware.
                        if(mVersion3_08_03) {
                            Log.d(TAG, "update version 8 S19 file");
                            callbackContext.success("FREESCALE OK");
                        }else {
                            pm2Device.downloadFirmware(args, callbackContext,dir);
                        }
                    }else
                        callbackContext.error("pipettePM2 device not found");
                }else {
                    downloadFirmware(args,callbackContext);
                }

                break;
            case loadFirmwareImage:
                // requestPermission only starts the request. loadFirmwareImage runs right away and
                // does not wait for the user's answer.
                startcheckApplicationStoragePermission();
                loadFirmwareImage(args,callbackContext);
                break;


            case getPipetteModel:
                JSONObject getPipetteModel = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteModel.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteModel(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case setPipetteModel:
                JSONObject setPipetteModel = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setPipetteModel.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().setPipetteModel(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;


            case checkBootMode:
                JSONObject checkBootMode = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(checkBootMode.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().checkBootMode(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");

                break;

            case getSerialNumber:
                JSONObject getSerialNumber = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getSerialNumber.get("address").toString());
                if(pm2Device != null) {
                    Log.d(TAG, "getSerialNumber device = "+pm2Device.mRxBleDevice.getName()+" - "+pm2Device.mConnectionObservable.toString() );
                    pm2Device.mPipetteIdentification.getSerialNumber(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");


                break;
            case getMaxVolume:
                JSONObject getMaxVolume = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getMaxVolume.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().getMaxVolume(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");


                break;
            case getVolumeRange:
                JSONObject getVolumeRange = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getVolumeRange.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().getVolumeRange(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getLastServiceDate:
                JSONObject getLastServiceDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getLastServiceDate.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().getLastServiceDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setLastServiceDate:
                JSONObject setLastServiceDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setLastServiceDate.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().setLastServiceDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getSvcIntervalType:
                JSONObject getSvcIntervalType = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getSvcIntervalType.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().getSvcIntervalType(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setSvcIntervalType:
                JSONObject setSvcIntervalType = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setSvcIntervalType.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().setSvcIntervalType(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;


            case getMountingDate:
                JSONObject getMountingDate = new JSONObject(args.get(0).toString());



                pm2Device = getPipetteFromConnectedDevice(getMountingDate.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().getMountingDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getManufacturer:
                JSONObject getManufacturer = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getManufacturer.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getManufacturer(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getDateTime:
                JSONObject getDateTime = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getDateTime.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getDateTime(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setDateTime:
                JSONObject setDateTime = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setDateTime.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.setDateTime(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getElectronicOrManual:
                JSONObject getElectronicOrManual = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getElectronicOrManual.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().getElectronicOrManual(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getPipetteModelType:
                JSONObject getPipetteModelType = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteModelType.get("address").toString());
                if(pm2Device != null) {
                    // getPipetteModelType declares UnsupportedEncodingException. It is caught here
                    // so the failure text reaches the callback instead of leaving execute.
                    try {
                        pm2Device.getPipetteIdentification().getPipetteModelType(args, callbackContext);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        callbackContext.error(e.toString());
                    }
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getCalculModeOfServiceDate:
                JSONObject getCalculModeOfServiceDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getCalculModeOfServiceDate.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteActivityInfo().getCalculModeOfServiceDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getThresholdDurationForDateMode:
                JSONObject getThresholdDurationForDateMode = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getThresholdDurationForDateMode.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteActivityInfo().getThresholdDurationForDateMode(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case activateBootloader:
                JSONObject activateBootloader = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(activateBootloader.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.activateBootloader(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setSerialNumber:
                JSONObject setSerialNumber = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setSerialNumber.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().setSerialNumber(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getDayOfYear:
                // args[0] is a timestamp given as a long. HelperClass returns -1 when it cannot
                // derive a day, and that value is turned into an error instead of a success.
                long lastServiceDate = args.getLong(0);

                int day = HelperClass.getDayofYear(lastServiceDate);
                if(day != -1) {
                    callbackContext.success(day);
                }
                else
                    callbackContext.error("day not found");
                break;
            case getMonthOfYear:
                // This is the month counterpart of the case above; -1 from HelperClass again marks
                // failure.
                long lastServiceDateMonth = args.getLong(0);

                int month = HelperClass.getMonthofYear(lastServiceDateMonth);
                if(month != -1) {
                    callbackContext.success(month);
                }
                else
                    callbackContext.error("month not found");
                break;

            case updateFreescale:
                JSONObject updateFreescale = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(updateFreescale.get("address").toString());
                if(pm2Device != null) {
                    // The Freescale update asks for storage permission and then starts the pipette
                    // download straight away. Unlike the downloadFirmware case, it does not check
                    // the V3.08.03 flag.
                    startcheckApplicationStoragePermission();
                    pm2Device.downloadFirmware(args, callbackContext,dir);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case sendImageSizeToDFU:
                // Sending the image size needs a DfuDevice already opened by connect; otherwise
                // the call fails with an error.
                if(mDfuDevice != null) {
                    mDfuDevice.sendImageSizeToDFU(args,callbackContext);
                }else
                    callbackContext.error("DfuDevice not defined");
                break;

            case getPipetteCyclesNumberBetweenServices:
                JSONObject getPipetteCyclesNumberBetweenServices = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteCyclesNumberBetweenServices.get("address").toString());
                if(pm2Device != null) {
                    // Service-interval settings in these four cases go through the device's
                    // mPipetteService field.
                    pm2Device.mPipetteService.getNbOfCyclesBetweenServices(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setPipetteCyclesNumberBetweenServices:
                JSONObject setPipetteCyclesNumberBetweenServices = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setPipetteCyclesNumberBetweenServices.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteService.setNbOfCyclesBetweenServices(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getPipetteDayNumberBetweenServices:
                JSONObject getPipetteDayNumberBetweenServices = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteDayNumberBetweenServices.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteService.getPipetteDayNumberBetweenServices(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setPipetteDayNumberBetweenServices:
                JSONObject setPipetteDayNumberBetweenServices = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setPipetteDayNumberBetweenServices.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteService.setPipetteDayNumberBetweenServices(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getPipetteCountersOfOneDay:
                JSONObject getPipetteCountersOfOneDay = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteCountersOfOneDay.get("address").toString());
                if(pm2Device != null) {
                    // Counter reads and resets in the cases below go through the device's
                    // mPipetteCounters field, each one calling the method of the matching name.
                    pm2Device.mPipetteCounters.getPipetteCountersOfOneDay(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case resetPipetteCountersOfOneDay:
                JSONObject resetPipetteCountersOfOneDay = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(resetPipetteCountersOfOneDay.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.resetPipetteCountersOfOneDay(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case setPipetteCountersOfOneDay:
                JSONObject setPipetteCountersOfOneDay = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setPipetteCountersOfOneDay.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.setPipetteCountersOfOneDay(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getPipetteCountersOfOneMonth:
                JSONObject getPipetteCountersOfOneMonth = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteCountersOfOneMonth.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.getPipetteCountersOfOneMonth(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case resetPipetteCountersOfOneMonth:
                JSONObject resetPipetteCountersOfOneMonth = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(resetPipetteCountersOfOneMonth.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.resetPipetteCountersOfOneMonth(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getPipetteCountersOfOneYear:
                JSONObject getPipetteCountersOfOneYear = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteCountersOfOneYear.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.getPipetteCountersOfOneYear(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case resetAllPipetteCounters:
                JSONObject resetAllPipetteCounters = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(resetAllPipetteCounters.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.resetAllPipetteCounters(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getPipetteCountersOfAPeriod:
                JSONObject getPipetteCountersOfAPeriod = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteCountersOfAPeriod.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.getPipetteCountersOfAPeriod(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getPipetteTotalCyclesCounter:
                JSONObject getPipetteTotalCyclesCounter = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteTotalCyclesCounter.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.getPipetteTotalCyclesCounter(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setMountingDate:
                JSONObject setMountingDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setMountingDate.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.getPipetteIdentification().setMountingDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
            break;
            case resetPipetteTotalCyclesCounter:
                JSONObject resetPipetteTotalCyclesCounter = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(resetPipetteTotalCyclesCounter.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.resetPipetteTotalCyclesCounter(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case Undo:
                JSONObject Undo = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(Undo.get("address").toString());
                if(pm2Device != null) {
                    // Undo goes through the pipetting-mode sub-object. Like the mode changes
                    // above, it then sets the device's operation callback to null.
                    pm2Device.mPipettingMode.undoCommand(args, callbackContext);
                    pm2Device.mOperationCallbackContext  = null;
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getCountersFromFirstPipetting:
                JSONObject getCountersFromFirstPipetting = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getCountersFromFirstPipetting.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.getCountersFromFirstPipetting(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getFreeAPPCounterFromFirstPipeting:
                JSONObject getFreeAPPCounterFromFirstPipeting = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getFreeAPPCounterFromFirstPipeting.get("address").toString());
                if(pm2Device != null) {
                    // The free-app, pilot and coach "from first pipetting" actions all call
                    // getAppCountersFromFirstPipetting with the args unchanged. Nothing in this
                    // switch tells the three apart.
                    pm2Device.mPipetteCounters.getAppCountersFromFirstPipetting(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getPilotCounterFromFirstPipeting:
                JSONObject getPilotCounterFromFirstPipeting = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPilotCounterFromFirstPipeting.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.getAppCountersFromFirstPipetting(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getPipetCoachCounterFromFirstPipeting:
                JSONObject getPipetCoachCounterFromFirstPipeting = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetCoachCounterFromFirstPipeting.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.getAppCountersFromFirstPipetting(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getFreeAppCounterBetweenTwoDate:
                JSONObject getFreeAppCounterBetweenTwoDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getFreeAppCounterBetweenTwoDate.get("address").toString());
                if(pm2Device != null) {
                    // The three "between two dates" counter actions likewise share
                    // getAppCountersBetweenTwoDate and pass the args on as received.
                    pm2Device.mPipetteCounters.getAppCountersBetweenTwoDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getPipetteCoachCounterBetweenTwoDate:
                JSONObject getPipetteCoachCounterBetweenTwoDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipetteCoachCounterBetweenTwoDate.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.getAppCountersBetweenTwoDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getPipettePilotCounterBetweenTwoDate:
                JSONObject getPipettePilotCounterBetweenTwoDate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getPipettePilotCounterBetweenTwoDate.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteCounters.getAppCountersBetweenTwoDate(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setApplicationId:
                JSONObject setApplicationId = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setApplicationId.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteIdentification.setApplicationID(args, callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getCounterTotalCyclePerDay:
                JSONObject getCounterTotalCyclePerDay = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getCounterTotalCyclePerDay.get("address").toString());
                if(pm2Device != null) {
                    // The per-day total cycle counter is served by getTotalCountersBetweenTwoDate,
                    // so the range has to come from the forwarded args.
                    pm2Device.mPipetteCounters.getTotalCountersBetweenTwoDate(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case runPipetteCustomAspirate:
                JSONObject runPipetteCustomAspirate = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(runPipetteCustomAspirate.get("address").toString());
                if(pm2Device != null) {
                    callbackContext.error("not impl");
                    pm2Device.mOperationCallbackContext = callbackContext;
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case startPIPETMode:
                JSONObject startPIPETMode = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(startPIPETMode.get("address").toString());
                if(pm2Device != null) {
                    // Starting a pipetting mode goes through mPipettingMode. Unlike setPIPETMode
                    // above, the operation callback is not cleared afterwards.
                    pm2Device.mPipettingMode.startPIPETMode(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case startMultiDispenseMode:
                JSONObject startMultiDispenseMode = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(startMultiDispenseMode.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipettingMode.startMultiDispenseMode(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case getVolumeLimit:
                JSONObject getVolumeLimit = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getVolumeLimit.get("address").toString());
                if(pm2Device != null) {
                    // The volume-limit read uses the same identification call as getMaxVolume.
                    pm2Device.mPipetteIdentification.getMaxVolume(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getReadjustmentIndicator:
                JSONObject getReadjustmentIndicator = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getReadjustmentIndicator.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteIdentification.getReadjustmentIndicator(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getLockConfigurationStatus:
                JSONObject getLockConfigurationStatus = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getLockConfigurationStatus.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteIdentification.getLockConfigurationStatus(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getButtonBeepStatus:
                JSONObject getButtonBeepStatus = new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getButtonBeepStatus.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteIdentification.getButtonBeepStatus(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setVolumeLimit:
                JSONObject setVolumeLimit= new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setVolumeLimit.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteIdentification.setVolumeLimit(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case setButtonBeepStatus:
                JSONObject setButtonBeepStatus= new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setButtonBeepStatus.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteIdentification.setButtonBeepStatus(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case setLockConfigurationStatus:
                JSONObject setLockConfigurationStatus= new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(setLockConfigurationStatus.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteIdentification.setLockConfigurationStatus(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case getAllPipetteProtocols:
                JSONObject getAllPipetteProtocols= new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(getAllPipetteProtocols.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteIdentification.getAllPipetteProtocols(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case downloadProtocol:
                JSONObject downloadProtocol= new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(downloadProtocol.get("address").toString());
                if(pm2Device != null) {
                    // Downloading a protocol goes through the device's custom-mode sub-object,
                    // while listing and erasing protocols go through identification.
                    pm2Device.mCustomMode.downloadProtocol(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case eraseProtocol:
                JSONObject eraseProtocol= new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(eraseProtocol.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.mPipetteIdentification.eraseProtocol(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;

            case activateFreescaleBoot:
                JSONObject activateFreescaleBoot= new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(activateFreescaleBoot.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.activateFreescaleBoot(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
            case runDataMigration:
                JSONObject runDataMigration= new JSONObject(args.get(0).toString());
                pm2Device = getPipetteFromConnectedDevice(runDataMigration.get("address").toString());
                if(pm2Device != null) {
                    pm2Device.runDataMigration(args,callbackContext);
                }else
                    callbackContext.error("pipettePM2 device not found");
                break;
        }
        // Every action that reaches the switch reports true to Cordova, found or not. Any result
        // or error travels only through the callback.
        return true;
    }

    /**
     * Records the context, callback and args for the scan, then runs the permission and location
     * checks. The scan itself starts only when those pass, either here or inside the settings
     * flow.
     */
    private void startScan(final CordovaArgs args, final CallbackContext callbackContext) {
        mContext = webView.getContext();
        mScanCallbackContext = callbackContext;
        mScanArgs = args;
        this.startScanCheckApplicationLocationPermission();
    }


    /**
     * If coarse location is granted, the scan starts directly on API levels below 23. From 23 on
     * it also needs the system Location setting to be on; if that is off, the user sees a dialog.
     * If the permission is missing it is requested, and onRequestPermissionResult handles the
     * answer.
     */
    private void startScanCheckApplicationLocationPermission() {
        if (cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (Build.VERSION.SDK_INT < 23) {
                this.startScanImpl(mScanArgs,mScanCallbackContext);
                return;
            }

            boolean isLocationEnabled = isSystemLocationEnabled(mContext);
            if (isLocationEnabled) {
                this.startScanImpl(mScanArgs,mScanCallbackContext);
            } else {
                // The dialog offers two choices. One opens the system location settings with
                // ACTIVITY_REQUEST_ENABLE_LOCATION as the request code. The other fails the scan
                // callback.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Please enable Location in System Settings");
                builder.setMessage("Location setting needs to be turned On for Bluetooth scanning to work");

                // Inside the anonymous listener, "this" would mean the listener, so the plugin is
                // captured here for startActivityForResult.
                final CordovaPlugin self = this;
                builder.setPositiveButton("Open System Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        cordova.startActivityForResult(self, intent, ACTIVITY_REQUEST_ENABLE_LOCATION);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling ends the pending scan with an error and drops the callback,
                        // so later scan results have no callback to reach.
                        mScanCallbackContext.error("System Location is off");
                        mScanCallbackContext = null;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        } else {
            // Only the denied case is handled in onRequestPermissionResult, where the stored scan
            // callback receives the error.
            cordova.requestPermission(this, PERMISSION_REQUEST_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Requests read access to external storage when it is missing and does nothing when it is
     * already granted. Either way it returns at once, before the user answers.
     */
    private void startcheckApplicationStoragePermission(){
        if(cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){}
        else {
            cordova.requestPermission(this, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * keepCallback is set to true so the same JavaScript callback can receive one OK result per
     * scanned device and stay registered afterwards. A null callback, for example after a
     * cancelled location dialog, makes the call do nothing.
     */
    private void keepCallback(final CallbackContext callbackContext, JSONObject message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        if (callbackContext != null) {
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * From API 19 on, Location counts as enabled when LOCATION_MODE is anything other than off. If
     * the setting is not found, locationMode stays at off and the method returns false. Older
     * versions count it as enabled when the allowed-providers string is neither null nor empty.
     */
    private boolean isSystemLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    /**
     * Only a refusal of the coarse-location request is handled: the scan callback gets an error
     * and is cleared. The method reads results[0], so it expects one permission per request, as
     * requestPermission above sends.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] results) throws JSONException {
        if (PERMISSION_REQUEST_COARSE_LOCATION == requestCode && results[0] != PackageManager.PERMISSION_GRANTED) {
            mScanCallbackContext.error("Location permission not granted");
            mScanCallbackContext = null;
        }
    }

    /**
     * Starts an RxAndroidBle scan. Each scanned device is turned into a JSON object with address,
     * rssi, name, the raw record in Base64 and parsed advertisement fields. Only devices that
     * match one of the accepted layouts are sent on the scan callback.
     */
    private void startScanImpl(final CordovaArgs args, final CallbackContext callbackContext){

            UUID[] serviceUUIDs = null;

            try {

                // args[0] is read as a JSON array of UUID strings. If it is missing or not an
                // array, the JSONException is caught and serviceUUIDs stays null.
                JSONArray serviceUUIDStrings = args.getJSONArray(0);

                if (serviceUUIDStrings != null) {
                    serviceUUIDs = new UUID[serviceUUIDStrings.length()];
                    for (int i = 0; i < serviceUUIDStrings.length(); i++) {
                        serviceUUIDs[i] = UUID.fromString(serviceUUIDStrings.getString(i));
                    }
                }
            } catch (JSONException e) {
                // no UUID list supplied
            }

        // A new client is built on every scan. It replaces the one connect uses for DFU devices.
        rxBleClient = RxBleClient.create(mContext);

             // The lambda below runs once for each advertisement received. A single device can
             // therefore be reported many times while the subscription lasts.
             mScansubscription = rxBleClient.scanBleDevices().subscribe(scanResult -> {

                // Devices that advertise no name are dropped before anything else is checked.
                if (scanResult.getBleDevice().getName() !=null){
                    JSONObject returnObj = new JSONObject();
                    Log.d(TAG, "name  = "+scanResult.getBleDevice().getName() );

                    returnObj.put("address", scanResult.getBleDevice().getMacAddress());
                    returnObj.put("rssi", scanResult.getRssi());
                    returnObj.put("name", scanResult.getBleDevice().getName());
                    // NO_WRAP keeps the Base64 text on a single line, with no line breaks inside
                    // the JSON value.
                    returnObj.put("scanRecord", Base64.encodeToString(scanResult.getScanRecord(), Base64.NO_WRAP));

                    // A firmware-update device is reported straight away, with empty service-UUID
                    // and local-name strings. No manufacturer data is parsed and no
                    // manufacturerJSON is added.
                    if(scanResult.getBleDevice().getName().equals(DFU_DEVICE_NAME)){

                        JSONObject advertisement = new JSONObject();
                        advertisement.put("kCBAdvDataServiceUUIDs","");
                        advertisement.put("kCBAdvDataLocalName","");

                        returnObj.put("advertisementData",advertisement);

                        keepCallback(mScanCallbackContext, returnObj);

                        return ;
                    }


                    // Other devices are reported only if their raw record contains both a complete
                    // local name and manufacturer data. Without both there is no data for the
                    // fields below.
                    Map<Integer, byte[]> records = getRecords(scanResult.getScanRecord());

                    if (records.size() == 0 || isValidDevice(records) == false) {
                        return ;
                    }

                    JSONObject advertisementData = new JSONObject();
                    advertisementData.put("kCBAdvDataManufacturerData",Base64.encodeToString(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA), Base64.NO_WRAP));
                    // The local name bytes are turned into a String with the platform's default
                    // charset.
                    advertisementData.put("kCBAdvDataLocalName",new String(records.get(DATA_TYPE_LOCAL_NAME_COMPLETE)));

                    // Devices that advertise a complete 128-bit UUID list are sorted by matching
                    // that record against the two constants. Devices without that record take the
                    // else branch further down.
                    if( records.containsKey(DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE)){

                        // The first 16 bytes of the record are read big-endian as two longs, the
                        // high and low halves of the UUID. For example, bytes 00..0F become the
                        // UUID 00010203-0405-0607-0809-0a0b0c0d0e0f. Only that first UUID goes
                        // into the JSON array.
                        ByteBuffer bb =  ByteBuffer.wrap(records.get(DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE));
                        bb.order(ByteOrder.BIG_ENDIAN);

                        UUID uuid = new UUID(bb.getLong(), bb.getLong());

                        JSONArray  jsonArray= new JSONArray();
                        jsonArray.put(uuid.toString());

                        advertisementData.put("kCBAdvDataServiceUUIDs",jsonArray);
                        returnObj.put("advertisementData",advertisementData);


                        JSONObject jsonManufacturerObject = new JSONObject();

                        jsonManufacturerObject.put("status",0);


                        // The hex of the whole record is compared, so this branch matches only
                        // when the record holds exactly that one UUID.
                        if(HelperClass.bytesToHex(Objects.requireNonNull(records.get(DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE))).equals(OLD_UUIDS) ) {
                            System.out.println("OLD");
                            Log.d(TAG, ""+HelperClass.bytesToHex(Objects.requireNonNull(records.get(DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE))) );

                            // The older layout needs exactly 11 bytes of manufacturer data. Any
                            // other length returns from the lambda without a report.
                            if(Objects.requireNonNull(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)).length == 11){

                                jsonManufacturerObject.put("protocol_version",13398);
                                // calibData is manufacturer bytes 2 to 10. serialByte is its bytes
                                // 1 to 7, which are manufacturer bytes 3 to 9.
                                byte[] calibData = extractBytes(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA), 2, 9);
                                byte[] serialByte = extractBytes(calibData, 1, 7);
                                String serialNumber = "";

                                // Each non-zero byte becomes the matching char and each zero byte
                                // becomes the digit '0'. For example, bytes 41 42 00 31 give
                                // "AB01".
                                for (byte b : serialByte) {
                                    if (b != 0) {
                                        serialNumber += (char) b;
                                    } else {
                                        serialNumber += "0";
                                    }
                                }

                                jsonManufacturerObject.put("serial_number",serialNumber);

                                returnObj.put("manufacturerJSON", jsonManufacturerObject);

                                Log.d(TAG, "scanned device : " + returnObj.toString() + "\n");

                                keepCallback(mScanCallbackContext, returnObj);

                                return;
                            }
                        }

                        else if(HelperClass.bytesToHex(Objects.requireNonNull(records.get(DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE))).equals(NEW_UUIDS)) {

                            // The newer layout accepts 12 or 13 bytes. The 13th byte, when
                            // present, carries the device type that deviceType reads.
                            if (Objects.requireNonNull(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)).length == 12 || Objects.requireNonNull(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)).length == 13) {
                                jsonManufacturerObject.put("protocol_version",14444);
                                // Manufacturer bytes 2 to 11, ten bytes in all, are decoded by
                                // getDataFromManufacturerBytes, and only its serial_number is
                                // copied here. The length check above guarantees those ten bytes
                                // exist.
                                jsonManufacturerObject.put("serial_number",getDataFromManufacturerBytes(extractBytes(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA), 2, 10)).get("serial_number"));
                                deviceType(jsonManufacturerObject,Objects.requireNonNull(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)));
                                returnObj.put("manufacturerJSON",jsonManufacturerObject);

                                Log.d(TAG, "scanned device  : " + returnObj.toString() + "\n");

                                keepCallback(mScanCallbackContext, returnObj);


                                return;
                            }
                        }

                    }
                    else {
                        // With no 128-bit UUID record, the device gets a fixed service-UUID string
                        // and goes through the same 12- or 13-byte check as the newer layout.
                        JSONArray jsonArray = new JSONArray();

                        jsonArray.put("9fcadc24-0ee5-a9e0-93f3-a3b50100406f");

                        advertisementData.put("kCBAdvDataServiceUUIDs",jsonArray);
                        returnObj.put("advertisementData",advertisementData);

                        JSONObject jsonManufacturerObject = new JSONObject();
                        jsonManufacturerObject.put("status",0);

                        // This log line runs before manufacturerJSON is added, so it shows the
                        // object without that field.
                        Log.d(TAG, "scanned device : " + returnObj.toString() + "\n");


                            if (Objects.requireNonNull(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)).length == 12 || Objects.requireNonNull(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)).length == 13) {
                                jsonManufacturerObject.put("protocol_version", 14444);
                                jsonManufacturerObject.put("serial_number", getDataFromManufacturerBytes(extractBytes(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA), 2, 10)).get("serial_number"));
                                deviceType(jsonManufacturerObject,Objects.requireNonNull(records.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)));

                                returnObj.put("manufacturerJSON", jsonManufacturerObject);

                                Log.d(TAG, "scanned device   : " + returnObj.toString() + "\n");

                                keepCallback(mScanCallbackContext, returnObj);

                                return;
                            }

                    }


                }
            }, throwable -> {
                // A scan failure ends the subscription and sends a single error on the scan
                // callback.
                Log.e(TAG, "SCAN ERROR "+throwable.toString());
                mScanCallbackContext.error("no pipette found");
            });

    }

    /**
     * Splits a raw advertising record into length, type, value fields, keyed by type. For example,
     * bytes 02 01 06 03 FF AA BB 00 give {1: [06], 255: [AA BB]}. The trailing zero length stops
     * the loop, so zero padding after the data is ignored.
     */
    public Map<Integer, byte[]> getRecords(byte[] scanRecord) {
        int currentPosition = 0;
        Map<Integer, byte[]> records = new HashMap<Integer, byte[]>();

        while (currentPosition < scanRecord.length) {
            // The length byte counts the type byte plus the data, which is why the data length is
            // one less.
            int length = scanRecord[currentPosition++];
            if (length == 0) {
                break;
            }
            int dataLength = length - 1;
            // Masking with 0xFF turns the signed byte -1 into 255, so manufacturer data matches
            // DATA_TYPE_MANUFACTURER_SPECIFIC_DATA.
            int fieldName = scanRecord[currentPosition++] & 0xFF;
            if (fieldName == 0) {
                break;
            }
            // copyOfRange pads with zeros when a field claims more bytes than remain, so a short
            // record yields a zero-filled value instead of a shorter array.
            byte[] fieldValue = Arrays.copyOfRange(scanRecord, currentPosition, currentPosition + dataLength);
            currentPosition += dataLength;

            // If the same type appears twice, the later field replaces the earlier one in the map.
            records.put(fieldName, fieldValue);
        }

        return records;
    }



    /**
     * A device is accepted only when both the complete local name and the manufacturer-specific
     * data are present. Service UUIDs are optional here.
     */
    public boolean isValidDevice(Map<Integer, byte[]> records) {

        if (records.containsKey(DATA_TYPE_LOCAL_NAME_COMPLETE) &&
                records.containsKey(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Builds a readable hex dump for debugging. For example, bytes {10, -1} give "[ 0x0A 0xFF ]".
     * For a negative byte, %X prints the unsigned form.
     */
    public static String print(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for (byte b : bytes) {
            sb.append(String.format("0x%02X ", b));
        }
        sb.append("]");
        return sb.toString();
    }



    /**
     * Decodes the ten-byte block of the newer layout. Bytes 0 and 1 are model characters, bytes 2
     * to 4 a serial number, bytes 5 to 8 a seconds timestamp and byte 9 a battery level. The
     * result has serial_number, battery_level and last_calibration_date. Any other input length
     * gives an empty object.
     */
    private JSONObject getDataFromManufacturerBytes(byte[] manufacturerData) throws JSONException {

        JSONObject result = new JSONObject();
        StringBuilder sbSerialDigits = new StringBuilder("00000");
        StringBuffer sbSerialNumber = new StringBuffer();

        if ((manufacturerData != null) && (manufacturerData.length == 10)) {
            byte[] tmpBytes;
            /*
             * Model name
             */
            tmpBytes = extractBytes(manufacturerData, 0, 2);
            // Each model byte becomes a character, and a zero byte becomes the digit '0', the same
            // rule the older layout uses.
            for (byte b : tmpBytes) {
                if (b != 0) {
                    sbSerialNumber.append((char) b);
                } else {
                    sbSerialNumber.append("0");
                }
            }

            /*
             * Serial number
             */
            tmpBytes = extractBytes(manufacturerData, 2, 3);
            // The three serial bytes, given as hex, are parsed as one base-16 number. For example,
            // 00 04 D2 becomes "0004D2", which is 1234.
            String serialNumber = String.valueOf(Integer.parseInt(HelperClass.bytesToHex(tmpBytes), 16));
            for (int i = 0; i < serialNumber.length(); i++) {
                // The decimal digits are right-aligned into the five-character "00000" field, so
                // 1234 gives "01234". A value with more than five digits would give a negative
                // index here, so the serial has to stay at or below 99999.
                sbSerialDigits.setCharAt(4 - i, serialNumber.charAt(serialNumber.length() - 1 - i));
            }

            // The model characters come first and the padded digits follow. For example, "AB" and
            // "01234" give "AB01234".
            sbSerialNumber.append(sbSerialDigits);


            /*
             * Battery level
             */
            byte batteryLevel = manufacturerData[9];

            // ByteBuffer reads big-endian by default, so bytes 5 to 8 form the seconds value with
            // the most significant byte first. Byte 9, read just above, is stored as a signed
            // byte.
            tmpBytes = extractBytes(manufacturerData, 5, 4);
            int timestampSeconds = ByteBuffer.wrap(tmpBytes).getInt();
            // Multiplying by 1000L does the sum in long. 1,700,000,000 seconds times an int 1000
            // would overflow int before reaching the Date constructor.
            Date date = new Date(timestampSeconds * 1000L);
            // format of the date
            SimpleDateFormat jdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.mmm'Z'");

            result.put("serial_number", sbSerialNumber);
            result.put("battery_level", batteryLevel);
            result.put("last_calibration_date", jdf.format(date));
        }

        return result;
    }


    //extract the bytes from the packet
    private static byte[] extractBytes(byte[] data, int from, int size) {
        // Copies size bytes starting at from. System.arraycopy throws
        // ArrayIndexOutOfBoundsException if from + size runs past the end of the source array.
        byte result[] = new byte[size];
        System.arraycopy(data, from, result, 0, size);
        return result;
    }


    /**
     * Disposing the subscription ends the RxAndroidBle scan. Neither this callback nor the kept
     * scan callback gets a result here.
     */
    private void stopScan(final CordovaArgs args, final CallbackContext callbackContext){
        System.out.print("STOP  SCAN");

        if( mScansubscription!= null) {
            mScansubscription.dispose();
        }
    }

    /**
     * Opens either a DFU device or a pipette from the scanned JSON in args[0]. For pipettes, the
     * protocol_version that the scan put in manufacturerJSON decides mOldDevice before the device
     * object is built. A JSONException during that parsing is only printed, and the method goes
     * on.
     */
    private void connect(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        JSONObject peripheral = null;
        String macAddress = "";
        try {
            peripheral = new JSONObject(args.get(0).toString());
            macAddress = peripheral.get("address").toString();

            // Firmware-update devices carry no manufacturerJSON from the scan, so the protocol tag
            // is read only for other names.
            if(!peripheral.get("name").toString().equals(DFU_DEVICE_NAME)) {

                JSONObject manufacturerJSON = new JSONObject(peripheral.get("manufacturerJSON").toString());
                if (manufacturerJSON.get("protocol_version").toString().equals("13398")) {
                    mOldDevice = true;
                } else if (manufacturerJSON.get("protocol_version").toString().equals("14444")) {
                    mOldDevice = false;

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(peripheral.get("name").toString().equals(DFU_DEVICE_NAME)) {
            // rxBleClient comes from the last startScan, so a DFU connect relies on a scan having
            // run in this plugin instance.
            RxBleDevice device = rxBleClient.getBleDevice(macAddress);
            mDfuDevice = new DfuDevice(device);
            // The DFU device gets the current image, which is null unless an image has already
            // been loaded.
            mDfuDevice.image = image;
            mDfuDevice.DfuDeviceConnect(callbackContext);
        }
        else {
            PipettePM2Device pm2Device = new PipettePM2Device(mContext,macAddress);
            // initNusUUIDs gets the flag set above, or the one left from an earlier connect if
            // this JSON had no recognised tag.
            pm2Device.initNusUUIDs(mOldDevice);
            // The membership test depends on PipettePM2Device's equality. Only when the new object
            // is not found in the list is the connection started and the device added.
            if(!mConnectedPipetteList.contains(pm2Device)) {
                pm2Device.PipettePm2Connect(callbackContext);
                mConnectedPipetteList.add(pm2Device);
            }
        }
    }

    /**
     * Loads a .hex image for an open DFU device and starts the update. execute reaches this only
     * when mDfuDevice is set. args[1] is the file name and args[3] chooses between that exact file
     * and the first .hex file in the firmware folder.
     */
    public void downloadFirmware(CordovaArgs args, CallbackContext callbackContext) throws JSONException {


        File nrf_file;


        // Sets up log4j's root logger with console output before FirmwareLoader runs inside
        // getImage.
        BasicConfigurator.configure();
        String dir    = cordova.getActivity().getApplicationContext().getFilesDir()+"/FIRMWARE/";
        Log.d(TAG, "Firmware data directory: " + dir);

        // A name without ".hex" fails here, with an error and a toast.
        if (args.getString(1).contains(".hex")) {

            // When args[3] is true the named file is used. When it is false, args[1] only has to
            // contain ".hex" and the file is taken from the folder listing.
            if(args.getBoolean(3)) {
                nrf_file =new File(  dir +args.getString(1) );
            }
            else {
                nrf_file =  null;
                File directory = new File(dir);
                // listFiles gives no order guarantee, so "first" means whichever .hex entry the
                // file system returns first.
                File[] files = directory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getPath().endsWith(".hex");
                    }
                });
                if (files != null && files.length != 0) {
                    nrf_file = files[0];
                    System.out.println("nordic = " + files[0]);
                }
            }

            if (nrf_file != null && nrf_file.exists()) {
                Log.d(TAG, "after file: exists " + nrf_file.exists() + ", length " + nrf_file.lastModified() + ", last modified " + nrf_file.lastModified());

                // Both upper- and lower-case extensions are checked. The flag persists and changes
                // how execute's downloadFirmware case treats later pipette downloads.
                if( nrf_file.getName().contains("V3.08.03.hex")||nrf_file.getName().contains("V3.08.03.HEX") ){
                    mVersion3_08_03 = true;
                    Log.d(TAG, "update version 8 "+nrf_file);
                }else {
                    mVersion3_08_03 = false;
                }

                Toast.makeText(mContext,"DFU start OK  : "+dir +"V3.09.02.hex",Toast.LENGTH_LONG).show();


                try {
                    // If getImage throws, the error callback fires and the image field keeps its
                    // earlier value for the steps below.
                    image = getImage(nrf_file);
                }catch (Exception e){
                    callbackContext.error("getImage ERROR"+e);
                    e.printStackTrace();}

                // The freshly loaded image is copied into the DFU device just before
                // updateFirmware, which then answers the callback.
                mDfuDevice.image = image;
                mDfuDevice.updateFirmware(args, callbackContext);
            } else {
                callbackContext.error("firmware file not found");
            }
        } else {
            callbackContext.error("firmware file not found : "+dir +"V3.09.02.hex");
            Toast.makeText(mContext,"firmware file not found : "+dir +"V3.09.02.hex",Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reads the fixed file V3.09.01.hex from the firmware folder into the image field and reports
     * success. A failure is printed but sends nothing on the callback.
     */
    public void loadFirmwareImage(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        File firmwareFile;

        BasicConfigurator.configure();



        String dir    = cordova.getActivity().getApplicationContext().getFilesDir()+"/FIRMWARE/";

        firmwareFile =  new File(  dir +"V3.09.01.hex");
        Log.d(TAG, "after file: exists " + firmwareFile.exists() + ", length " + firmwareFile.lastModified() + ", last modified " + firmwareFile.lastModified());

        try {
            image =  getImage(firmwareFile);
            callbackContext.success();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * FirmwareLoader parses the file as BLE firmware into data chunks, and their bytes are joined
     * in list order into one array. The IOException catch covers the checked exception that
     * OutputStream.write(byte[]) declares; ByteArrayOutputStream writes only to memory.
     */
    private byte[] getImage(File file) throws Exception {

        List<FirmwareData> attachments = FirmwareLoader.load(ComponentType.BLE, file);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            for (FirmwareData data : attachments) {
                byteArrayOutputStream.write(data.getData());
            }
        } catch (IOException e) {
        }
        return byteArrayOutputStream.toByteArray();
    }


    /**
     * Returns a JSON array of the .S19 file names in the firmware folder, each without its
     * extension, or an error when none exist.
     */
    private void getallVersion(CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        JSONArray jsonArray = new JSONArray();
        String dir    = cordova.getActivity().getApplicationContext().getFilesDir()+"/FIRMWARE/";
        File[] files = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getPath().endsWith(".S19");
            }
        });

        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; i++) {
                System.out.println("version = " + files[i].getName());
                System.out.println("version  = " + files[i].getName().split(".S19")[0]);
                // split takes a regular expression, and trailing empty strings are dropped. For
                // example, "V3.09.02.S19" becomes "V3.09.02".
                jsonArray.put(i, files[i].getName().split(".S19")[0]);
            }
            callbackContext.success(jsonArray);
        }

        else {
            callbackContext.error("no firmware found");
        }
    }


    /**
     * Linear search with a case-sensitive string compare against each device's MAC address. It
     * returns the first match, or null, which the execute cases turn into the not-found error.
     */
    private PipettePM2Device getPipetteFromConnectedDevice(String Address){
       for(PipettePM2Device pm2Device : mConnectedPipetteList){
               if(pm2Device.mRxBleDevice.getMacAddress().equals(Address)){
               return pm2Device;
            }
        }
        return null;
    }

    /**
     * Logs the name and MAC address of every connected pipette, for debugging.
     */
    private void printConnectedPipette(){
        for(PipettePM2Device pm2Device : mConnectedPipetteList){
            Log.d(TAG, " name : "+pm2Device.mRxBleDevice.getName()+" -add : "+pm2Device.mRxBleDevice.getMacAddress() );
        }
    }

    /**
     * Adds deviceType from manufacturer byte 12 when the data is 13 bytes long: 0 gives PIPETTE, 1
     * gives BUTTON, and any other value gives UNKNOWN TYPE. A byte such as 0x80 reads as -128 and
     * lands in the default case. Twelve-byte data leaves the key out.
     */
    private void deviceType(JSONObject jsonObject, byte[] manufacturerByte){

       if(manufacturerByte.length == 12)
           return;

       int i = manufacturerByte[12];

       try {
           switch (i){
               case 0 :
                   jsonObject.put("deviceType", "PIPETTE");
                   break;
               case 1 :
                   jsonObject.put("deviceType", "BUTTON");
                   break;

               default:
                   jsonObject.put("deviceType", "UNKNOWN TYPE");
                   break;

           }
       }catch (JSONException e){}
    }



}
