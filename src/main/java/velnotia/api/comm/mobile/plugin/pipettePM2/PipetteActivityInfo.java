/*
 * Answers two Cordova calls with the fixed strings "1" and "50", without reading the arguments or
 * contacting the pipette.
 */
package velnotia.api.comm.mobile.plugin.pipettePM2;

import velnotia.api.comm.mobile.plugin.protocol.PipetteNusOperation;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;

public class PipetteActivityInfo {

    private static final String TAG = "PipetteActivityInfo";
    private List<PipetteNusOperation> mOperationList;

    PipetteActivityInfo(List<PipetteNusOperation> pOperationList) {
        this.mOperationList = pOperationList;
    }


    public void getCalculModeOfServiceDate(CordovaArgs args, CallbackContext callbackContext) {
        String response = "1";
        callbackContext.success(response);
    }

    /**
     * Every call returns the same reply, whatever arguments are passed.
     */
    public void getThresholdDurationForDateMode(CordovaArgs args, CallbackContext callbackContext) {
        String response = "50";
        callbackContext.success(response);
    }
}
