/*
 * Turns Cordova plugin calls that read or write a pipette's identity, service dates and settings
 * into byte commands queued for a Bluetooth link. Most methods parse the device description in
 * args[0] and test its manufacturerJSON.protocol_version. When that value equals "13398", the
 * method answers the callback at once with a fixed value, "NONE" or an empty success. Otherwise it
 * builds a command, either a UnifiedProtocol packet or PipetmanCommand text ending in CR or LF,
 * encodes it as UTF-8, wraps it in a PipetteNusOperation and appends it to the shared list. On
 * that queued path no method answers the callback itself; the callback travels inside the queued
 * operation.
 */
package velnotia.api.comm.mobile.plugin.pipettePM2;

import android.annotation.SuppressLint;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleConnection;
import com.ralmevio.velnotia.device.internal.model.PipetmanCommand;

import velnotia.api.comm.mobile.plugin.protocol.PipetteNusOperation;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol;

import io.reactivex.Observable;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;


public class PipetteIdentification {
    /**
     * Tag for every Log.d call here, so filtering logcat on it shows each method's entry line and
     * the command text it built.
     */
    private static final String TAG = "PipetteIdentification";
    private Observable<RxBleConnection> mConnectionObservable;
    /**
     * Shared queue of pending pipette operations. The constructor keeps the caller's list object
     * itself, so every add below lands in the caller's list, in the order the methods were called.
     */
    private List<PipetteNusOperation> mOperationList;

    public enum eStage {
        GET_LAST_SERVICE_DATE,
        GET_TOTAL_CYCLE,
        GET_ADJ_IND
    }

    /**
     * CR ends the plain text commands built from PipetmanCommand strings and the boot-check
     * literal, while LF ends only the all-protocols request; UnifiedProtocol packets get neither
     * terminator added here.
     */
    public static final char LF = (char) 10; // line feed
    public static final char CR = (char) 13; // carriage return

    /**
     * Only stores the connection observable and the operation list; it opens no connection and
     * sends nothing.
     */
    public PipetteIdentification(Observable<RxBleConnection> connectionObservable,
                                 List<PipetteNusOperation> nusOperationList) {
        super();
        mConnectionObservable = connectionObservable;
        mOperationList = nusOperationList;
        String cmd;
        cmd = PipetmanCommand.ALL_PROTOCOL.getCommand();
    }

    /**
     * Get Pipetman full identifier
     */
    public void getPipetmanFullIdentifierWithBasicCommand(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Reports the pipette identifier. On the 13398 path it answers at once with a fixed
        // string; otherwise it queues a PIP_GET_ID request and leaves the callback to be completed
        // from the queued operation.
        String cmd = "";
        Log.d(TAG,"getPipetmanFullIdentifierWithBasicCommand ...");
        // args[0] is a device description that is turned into JSON text and parsed again. Its
        // manufacturerJSON entry is stringified and parsed a second time, so it works whether that
        // entry arrives as a nested object or as a JSON string. A missing key throws the declared
        // JSONException before any branch runs.
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        // The version is compared as text after toString, so a numeric 13398 and the string
        // "13398" both match. A Double 13398.0, which prints "13398.0", or " 13398" with a leading
        // space takes the else branch; the methods below use this same test.
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "M_P12X1200M-V0.1.1";
            // The callback is completed here and nothing is queued, so on this path the device is
            // never contacted.
            callbackContext.success(pipetteVersion);
        }else {
            // A fresh UnifiedProtocol is created for each call, so no packet-builder state carries
            // over between requests.
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // Packet for the NORDIC target with the COMMAND action, PIP_GET_ID and no parameter;
            // its byte layout is decided inside UnifiedProtocol.
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_GET_ID);
            Log.d(TAG,"CMD = " + cmd);
            // The operation bundles the callback, the operation code, the UTF-8 bytes and a name
            // label; the callback is passed on unanswered, so this method returns before any reply
            // exists.
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_FULL_IDENTIFIER,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getPipetmanFullIdentifierWithBasicCommand");
            // Appending is the only effect on the device path; nothing is written to the link from
            // this class.
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Set application ID
     */
    public void setApplicationID(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Unlike its siblings, this setter reads no device description and has no 13398 shortcut:
        // it always queues a CNT_SET_APP_ID packet carrying args[1] as its parameter.
        String cmd = "";
        Log.d(TAG,"setApplicationID ...");
        // args.getString(1) supplies the parameter text unchanged. A missing second argument
        // surfaces as the declared JSONException, and then nothing is queued.
        cmd = new UnifiedProtocol().createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.CNT_SET_APP_ID,args.getString(1) );
        // The logged command includes the parameter value exactly as it will be sent.
        Log.d(TAG,"CMD = " + cmd);
        PipetteNusOperation nusOperation = new PipetteNusOperation(
                callbackContext,
                PipetteNusOperation.NusOperationCode.SET_APPLICATION_ID,
                cmd.getBytes(StandardCharsets.UTF_8),
                "setApplicationID" );
        mOperationList.add(nusOperation);
    }

    /**
     * Set pipette model name
     */
    public void setPipetteModel(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Queues PIP_SET_NAME with args[1] as the new model name; the 13398 path answers "NONE"
        // instead and writes nothing.
        String cmd = "";
        Log.d(TAG,"setPipetteModel ...");

        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        // Only the description in args[0] chooses the path; args[1] is read only when a packet is
        // built, so the 13398 path ignores it entirely.
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            cmd = unifiedProtocol.createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_SET_NAME, args.getString(1));
            Log.d(TAG, "CMD = " + cmd);
            // The name is encoded as UTF-8 together with the packet, so a non-ASCII character such
            // as é adds two bytes rather than one to what is queued.
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_PIPETTE_MODEL_NAME,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "setPipetteModel");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Set pipetman serial number (id)
     */
    public void setSerialNumber(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Same shape as setPipetteModel but with PIP_SET_SN: args[0] decides the path and args[1]
        // is the serial number text.
        String cmd = "";
        Log.d(TAG,"setSerialNumber ...");

        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // The serial number is passed as a string, so leading zeros such as "00042" are kept
            // as typed.
            cmd = unifiedProtocol.createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_SET_SN, args.getString(1));
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_SERIAL_NUMBER,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "setSerialNumber");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Check FSBL mode
     */
    public void checkBootMode(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Boot check: on non-13398 devices a fixed text command is queued instead of a
        // UnifiedProtocol packet.
        String cmd = "";
        Log.d(TAG,"checkBootMode ...");

        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // The literal is sent as written with CR appended, so the queued bytes are its five
            // characters followed by 0x0D.
            cmd = "Z3U,A" + CR;
            Log.d(TAG, "CMD = " + cmd);
            // CHECK_BOOT is the operation code that labels this request in the queue.
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.CHECK_BOOT,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "checkBootMode");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get serial number
     */
    public void getSerialNumber(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Queues PIP_GET_SN with no parameter, or answers "NONE" on the 13398 path.
        String cmd = "";
        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        // The name field is read only for this log line, yet get throws when it is absent, so a
        // description without a name fails here even though the command does not use it.
        Log.d(TAG,"getSerialNumber ... device : " + arg_object.get("name").toString());

        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
                UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
                cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_GET_SN);
                Log.d(TAG, "CMD = " + cmd);
                PipetteNusOperation nusOperation = new PipetteNusOperation(
                        callbackContext,
                        PipetteNusOperation.NusOperationCode.GET_SERIAL_NUMBER,
                        cmd.getBytes(StandardCharsets.UTF_8),
                        "getSerialNumber");
                mOperationList.add(nusOperation);
        }
    }

    /**
     * Get volume range
     * Read the range of the pipetman
     */
    public void getVolumeRange(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Reads the volume range through PIP_GET_RANGE; the reply is not parsed anywhere in this
        // class.
        String cmd = "";
        Log.d(TAG,"getVolumeRange ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());

        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_GET_RANGE);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_VOLUME_RANGE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getVolumeRange");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Set volume limit (maximum volume)
     */
    public void setVolumeLimit(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Writes the maximum volume. args[1] is passed as text to PIP_SET_VOL, so any unit or
        // number formatting has to be done by the caller.
        String cmd = "";
        Log.d(TAG,"setVolumeLimit ...");

        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // A value such as "1000" goes into the packet as those four characters, not as a
            // binary number.
            cmd = unifiedProtocol.createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_SET_VOL, args.getString(1));
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_MAX_VOLUME,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "setVolumeLimit");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get max volume
     */
    public void getMaxVolume(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Read counterpart of setVolumeLimit, using PIP_GET_VOL with the GET_MAX_VOLUME operation
        // code.
        String cmd = "";
        Log.d(TAG,"getMaxVolume ...");

        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_GET_VOL);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_MAX_VOLUME,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getMaxVolume");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Set pipetman mounting date (delivery/initialization date)
     */
    public void setMountingDate(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Mounting-date setter: args[1] goes to PIP_SET_INIT as text, with no date parsing or
        // checking here.
        String cmd = "";
        Log.d(TAG,"setMountingDate ...");

        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // The date string's format is whatever the caller supplies; this method does not
            // convert it.
            cmd = unifiedProtocol.createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_SET_INIT, args.getString(1));
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_PIPETTE_MOUNTING_DATE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "setMountingDate");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Read pipetman mounting date (delivery/initialization date)
     */
    public void getMountingDate(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Reads the value written by setMountingDate, using PIP_GET_INIT with no parameter.
        String cmd = "";
        Log.d(TAG,"getMountingDate ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // The read command takes no parameter; the date itself can only arrive in the device
            // reply.
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_GET_INIT);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_PIPETTE_MOUNTING_DATE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getMountingDate");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Electronic or manual pipetman
     */
    public void getElectronicOrManual(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Always answers "E" without reading args or contacting the device, so every pipette
        // handled here is reported in that category.
        String pipetteCategory = "E";
        callbackContext.success(pipetteCategory);
    }

    /**
     * Get pipette model type
     */

    public void getPipetteModelType(CordovaArgs args, CallbackContext callbackContext) throws UnsupportedEncodingException, JSONException {
        // The model type is requested with the same PIP_GET_ID packet as the full identifier and
        // the firmware version. Only the operation code and the name differ, so anything that
        // tells these replies apart must rely on those two fields.
        String cmd = "";
        Log.d(TAG,"getPipetteModelType ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "NONE";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_GET_ID);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_PIPETTE_MODEL_TYPE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getPipetteModelType");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get Freescale firmware version
     */

    @SuppressLint("CheckResult")
    public void getFresscaleFirmwareVersion(CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        // Firmware read aimed at the FREESCALE target. It sends the same PIP_GET_ID command as
        // getFirmwareVersion but with a different Device value in the packet; the 13398 path
        // answers a fixed version string.
        String cmd = "";
        Log.d(TAG,"getFresscaleFirmwareVersion ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "V3.06";
            callbackContext.success(pipetteVersion);
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // Device.FREESCALE is the only non-NORDIC target used in this class.
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.FREESCALE, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_GET_ID);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_FREESCALE_FIRMWARE_VERSION,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getFresscaleFirmwareVersion");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get firmware version
     */

    @SuppressLint("CheckResult")
    public void getFirmwareVersion(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // NORDIC counterpart of getFresscaleFirmwareVersion; both answer the same fixed string on
        // the 13398 path.
        String cmd = "";
        Log.d(TAG,"getFirmwareVersion ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        // The fixed string is returned without reading anything from the pipette, so it does not
        // reflect the device actually connected.
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            String pipetteVersion = "V3.06";
            callbackContext.success(pipetteVersion);
        }else {

            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_GET_ID);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_FIRMWARE_VERSION,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getFirmwareVersion");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get next maintenance check date
     */

    public void getNextServiceDate(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // The service-date readers and writers from here on answer the 13398 path with an empty
        // success() rather than "NONE", so the JavaScript side receives no value there.
        String cmd = "";
        Log.d(TAG,"getNextServiceDate ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // SVC_GET_NEXT_DATE takes no parameter; the date comes back only in the device reply.
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_GET_NEXT_DATE);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_NEXT_SERVICE_DATE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getNextServiceDate");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Set next maintenance check date
     */

    public void setNextServiceDate(CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        String cmd = "";
        Log.d(TAG,"setNextServiceDate ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());
        // The date is read before the branch, so a missing second argument throws even on the
        // 13398 path, where the sibling setters never touch args[1].
        String date = args.getString(1);
        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // The date string goes into the packet exactly as given, so its format is fixed by the
            // caller.
            cmd = unifiedProtocol.createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_SET_NEXT_DATE, date);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_NEXT_SERVICE_DATE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "setNextServiceDate");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get last maintenance check date (Maintenance date)
     */

    public void getLastServiceDate(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Reads the last service date with SVC_GET_LAST_DATE, or succeeds with no value on the
        // 13398 path.
        String cmd = "";
        Log.d(TAG,"getLastServiceDate ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {

            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_GET_LAST_DATE);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_LAST_SERVICE_DATE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getLastServiceDate");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Set last maintenance check date (Maintenance date)
     */

    public void setLastServiceDate(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Writes the last service date. args[1] is read only inside the else branch, so unlike
        // setNextServiceDate it may be absent on the 13398 path.
        String cmd = "";
        Log.d(TAG,"setLastServiceDate ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // SVC_SET_LAST_DATE pairs with SVC_GET_LAST_DATE above; what one writes, the other
            // reads back.
            cmd = unifiedProtocol.createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_SET_LAST_DATE, args.getString(1));
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_LAST_SERVICE_DATE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "setLastServiceDate");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get service interval type
     */

    public void getSvcIntervalType(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Reads the service interval type through SVC_GET_TYPE, with no parameter.
        String cmd = "";
        Log.d(TAG,"getSvcIntervalType ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_GET_TYPE);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_SERVICE_INTERVAL_TYPE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getSvcIntervalType");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Set service interval type
     */

    public void setSvcIntervalType(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Writes the interval type from args[1] through SVC_SET_TYPE; the value is not checked
        // against any set of types here.
        String cmd = "";
        Log.d(TAG,"setSvcIntervalType ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // The type travels as text, so a caller passing 2 and one passing "2" produce the same
            // packet.
            cmd = unifiedProtocol.createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_SET_TYPE, args.getString(1));
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_SERVICE_INTERVAL_TYPE,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "setSvcIntervalType");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get pipetman adjustment state (readjustment indicator)
     */

    public void getReadjustmentIndicator(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Reads the readjustment indicator with ADJ_GET_INDIC and the GET_ADJUSTMENT_INDICATOR
        // operation code.
        String cmd = "";
        Log.d(TAG,"getReadjustmentIndicator ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            UnifiedProtocol unifiedProtocol = new UnifiedProtocol();
            // Like the other readers, this request has no parameter and only the reply carries the
            // state.
            cmd = unifiedProtocol.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.ADJ_GET_INDIC);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_ADJUSTMENT_INDICATOR,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getReadjustmentIndicator");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get pipetman configuration lock status
     */

    public void getLockConfigurationStatus(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // From here on the commands are plain text from PipetmanCommand rather than
        // UnifiedProtocol packets: the getters send the bare command and the setters add "=value".
        String cmd = "";
        Log.d(TAG,"getLockConfigurationStatus ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            // A bare command plus CR asks for the current state: with PIPETTE_LOCK text X, the
            // bytes are X followed by 0x0D.
            cmd = PipetmanCommand.PIPETTE_LOCK.getCommand() + CR;
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_LOCK_CONF_STATUS,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getLockConfigurationStatus");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Get pipetman button beep status
     */

    public void getButtonBeepStatus(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Query form of the beeper setting, built the same way as getLockConfigurationStatus.
        String cmd = "";
        Log.d(TAG,"getButtonBeepStatus ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            // No UnifiedProtocol is involved, so this request carries no device target or action
            // field, only the command text.
            cmd = PipetmanCommand.BUTTON_BEEPER.getCommand() + CR;
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_BUTTON_BEEP_STATUS,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getButtonBeepStatus");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Set pipetman button beep status
     */

    public void setButtonBeepStatus(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        String cmd = "";
        Log.d(TAG,"setButtonBeepStatus ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            // Assignment form: the command, "=", args[1], then CR. With args[1] "1", the text is
            // the BUTTON_BEEPER command followed by "=1" and CR; the value is inserted as given.
            cmd = PipetmanCommand.BUTTON_BEEPER.getCommand() + "=" + args.getString(1) + CR;
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_BUTTON_BEEP_STATUS,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "setButtonBeepStatus");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Set pipetman configuration lock status
     */

    public void setLockConfigurationStatus(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Setter paired with getLockConfigurationStatus, using the same "=value" form as
        // setButtonBeepStatus.
        String cmd = "";
        Log.d(TAG,"setLockConfigurationStatus ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            // The lock value from args[1] is read only on this path; on the 13398 path it is never
            // looked at.
            cmd = PipetmanCommand.PIPETTE_LOCK.getCommand() + "=" + args.getString(1) + CR;
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_LOCK_CONF_STATUS,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "setLockConfigurationStatus");
            mOperationList.add(nusOperation);
        }
    }


    /**
     * Get all pipetman protocols
     */

    public void getAllPipetteProtocols(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Requests every stored protocol with the ALL_PROTOCOL text command.
        String cmd = "";
        Log.d(TAG,"getAllPipetteProtocols ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            // The only command here ended by LF instead of CR, so the queued bytes end in 0x0A.
            cmd = PipetmanCommand.ALL_PROTOCOL.getCommand() + LF;
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_ALL_PIPETTE_PROTOCOLS,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "getAllPipetteProtocols");
            mOperationList.add(nusOperation);
        }
    }

    /**
     * Erase pipetman protocol
     */

    public void eraseProtocol(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Erases one stored protocol; on the non-13398 path it needs three more arguments after
        // the device description.
        String cmd = "";
        Log.d(TAG,"eraseProtocol ...");
        JSONObject arg_object = new JSONObject(args.get(0).toString());

        JSONObject manufacturerJSON = new JSONObject(arg_object.get("manufacturerJSON").toString());
        if(manufacturerJSON.get("protocol_version").toString().equals("13398")) {
            callbackContext.success();
        }else {
            // args[1] as an int, args[2] as a long and args[3] as text are joined by commas
            // straight after the ERASE_PROTOCOL text, with no "=" between. For args [device, 3,
            // 120, "abc"] the text is the command, then "3,120,abc", then CR. A non-numeric
            // args[1] or args[2] throws JSONException before anything is queued.
            cmd = PipetmanCommand.ERASE_PROTOCOL.getCommand() + args.getInt(1) + "," + args.getLong(2) + "," + args.getString(3) + CR;
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation nusOperation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.ERASE_PROTOCOL,
                    cmd.getBytes(StandardCharsets.UTF_8),
                    "eraseProtocol");
            // Queued like every other device request; the callback is still unanswered when this
            // method returns.
            mOperationList.add(nusOperation);
        }
    }

}
