/*
 * Handles four Cordova calls that get or set the number of cycles or days between services. Each
 * call builds a Nordic command packet with UnifiedProtocol and appends it, with its callback, as a
 * PipetteNusOperation to the list given to the constructor. No bytes are written here and the
 * callback is not completed. Each method first reads protocol_version from argument 0; when it
 * equals the string 13398, the method answers "NONE" at once and queues nothing.
 */
package velnotia.api.comm.mobile.plugin.pipettePM2;

import android.util.Log;

import velnotia.api.comm.mobile.plugin.protocol.PipetteNusOperation;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class PipetteService {

    private static final String TAG = "PipetteService";
    /**
     * List shared with the creator and only appended to here, so queued operations keep the order
     * of the calls.
     */
    private List<PipetteNusOperation> mOperationList;

    PipetteService(List<PipetteNusOperation> pOperationList) {
        this.mOperationList = pOperationList;
    }

    //getNbOfCyclesBetweenServices
    public void getNbOfCyclesBetweenServices(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "getNbOfCyclesBetweenServices ...");
        // Argument 0 is parsed from its string form; a missing manufacturerJSON or
        // protocol_version key throws JSONException to the caller.
        JSONObject obj = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(obj.get("manufacturerJSON").toString());
        String protocolVersion = manufacturerJSON.get("protocol_version").toString();
        if (protocolVersion.equals("13398")) {
            callbackContext.success("NONE");
        } else {
            // The get form takes no parameter. The request is identified by the operation code and
            // the method name stored with the bytes.
            String cmd = new UnifiedProtocol().createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_GET_CYC);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation operation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_NB_CYC_BETWEEN_SERVICES, cmd.getBytes(StandardCharsets.UTF_8), "getNbOfCyclesBetweenServices");
            // The callback travels with the operation and is left unanswered here.
            mOperationList.add(operation);

        }
    }

    //setNbOfCyclesBetweenServices
    public void setNbOfCyclesBetweenServices(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "setNbOfCyclesBetweenServices ...");
        JSONObject obj = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(obj.get("manufacturerJSON").toString());
        String protocolVersion = manufacturerJSON.get("protocol_version").toString();
        if (protocolVersion.equals("13398")) {
            callbackContext.success("NONE");
        } else {
            // The new cycle count is passed into the packet as text from argument 1, with no check
            // on its value.
            String param = args.get(1).toString();
            String cmd = new UnifiedProtocol().createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_SET_CYC, param);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation operation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_NB_CYC_BETWEEN_SERVICES, cmd.getBytes(StandardCharsets.UTF_8), "setNbOfCyclesBetweenServices");
            mOperationList.add(operation);
        }
    }

    //getPipetteDayNumberBetweenServices
    public void getPipetteDayNumberBetweenServices(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "getPipetteDayNumberBetweenServices ...");
        JSONObject obj = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(obj.get("manufacturerJSON").toString());
        String protocolVersion = manufacturerJSON.get("protocol_version").toString();
        if (protocolVersion.equals("13398")) {
            callbackContext.success("NONE");
        } else {
            // Same flow as the cycle getter, with SVC_GET_DAY and its own operation code.
            String cmd = new UnifiedProtocol().createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_GET_DAY);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation operation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.GET_NB_DAY_BETWEEN_SERVICES, cmd.getBytes(StandardCharsets.UTF_8), "getPipetteDayNumberBetweenServices");
            mOperationList.add(operation);
        }
    }

    //setPipetteDayNumberBetweenServices
    public void setPipetteDayNumberBetweenServices(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "setPipetteDayNumberBetweenServices ...");
        JSONObject obj = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(obj.get("manufacturerJSON").toString());
        String protocolVersion = manufacturerJSON.get("protocol_version").toString();
        if (protocolVersion.equals("13398")) {
            callbackContext.success("NONE");
        } else {
            // The day count from argument 1 goes into the packet as text, with no check on its
            // value.
            String param = args.getString(1);
            String cmd = new UnifiedProtocol().createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_SET_DAY, param);
            Log.d(TAG, "CMD = " + cmd);
            PipetteNusOperation operation = new PipetteNusOperation(
                    callbackContext,
                    PipetteNusOperation.NusOperationCode.SET_NB_DAY_BETWEEN_SERVICES, cmd.getBytes(StandardCharsets.UTF_8), "setPipetteDayNumberBetweenServices");
            mOperationList.add(operation);
        }
    }

}
