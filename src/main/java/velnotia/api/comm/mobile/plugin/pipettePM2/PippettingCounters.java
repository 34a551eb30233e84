/*
 * Turns counter requests from the Cordova layer into pipette protocol packets and queues them.
 * Each public method reads its parameters from the CordovaArgs starting at index 1 and converts
 * any date to a day of year or a month number. It then builds a NORDIC COMMAND packet through
 * UnifiedProtocol, encodes it as UTF-8 and appends a PipetteNusOperation to the list. That
 * operation holds the bytes, the callback, an operation code and a name. Nothing here sends a
 * packet or answers the callback; operations simply join the list passed to the constructor, in
 * call order.
 */
package velnotia.api.comm.mobile.plugin.pipettePM2;

import android.util.Log;

import velnotia.api.comm.mobile.plugin.protocol.PipetteNusOperation;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol.Action;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol.Device;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol.PipetteCommand;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;

/**
 * The Class PippettingCounters is used to managing pippetting working counters
 */
public class PippettingCounters {

    private static final String TAG = "PippettingCounters";

    /**
     * Every method appends to this list, and nothing in this class removes entries.
     */
    private List<PipetteNusOperation> mOperationList;
    private HashMap<String, PipetteCommand> mCntFromFisrtPipCmds = new HashMap<String, PipetteCommand>();

    /**
     * instantiates new pipetting counters.
     * @param operationList the operation list
     */
    PippettingCounters(List<PipetteNusOperation> operationList) {
        // The caller's list itself is stored, so whoever holds that list sees each queued
        // operation.
        mOperationList = operationList;
    }

    /**
     * args[1] and args[2] are epoch milliseconds, turned into days of year in the default time
     * zone; for example 1 Feb and 10 Mar of a non-leap year give "32" and "69". The year is not
     * sent, so a range from 31 Dec to 2 Jan becomes "365" then "2".
     */
    public void getTotalCountersBetweenTwoDate(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Calendar c = java.util.Calendar.getInstance();
        Date downDate = new Date();
        downDate.setTime(args.getLong(1));
        // The single Calendar is reused, so each day of year must be read before the next setTime
        // overwrites it.
        c.setTime(downDate);
        int downYear = c.get(Calendar.DAY_OF_YEAR);
        Date upDate = new Date();
        upDate.setTime(args.getLong(2));
        c.setTime(upDate);
        int upYear = c.get(Calendar.DAY_OF_YEAR);

        String cmd = new UnifiedProtocol().createNewPacketWithParams(Device.NORDIC, Action.COMMAND, PipetteCommand.CNT_PERIOD, Integer.toString(downYear), Integer.toString(upYear));
        Log.d(TAG, "CMD = " + cmd);
        // The packet travels as UTF-8 bytes, and the final string names the request inside the
        // operation.
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext, PipetteNusOperation.NusOperationCode.GET_TOTAL_COUNTERS_BETWEEN_TWO_DATE, cmd.getBytes(StandardCharsets.UTF_8),
                "getTotalCountersBetweenTwoDate");
        mOperationList.add(operation);
    }

    /**
     * Dates are handled as in getTotalCountersBetweenTwoDate, but CNT_GET_APP_PERIOD puts args[3]
     * as a string ahead of the two day numbers.
     */
    public void  getAppCountersBetweenTwoDate(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String cmd;
        Calendar c = java.util.Calendar.getInstance();
        Date downDate = new Date();
        downDate.setTime(args.getLong(1));
        c.setTime(downDate);
        int downYear = c.get(Calendar.DAY_OF_YEAR);
        Date upDate = new Date();
        upDate.setTime(args.getLong(2));
        c.setTime(upDate);
        int upYear = c.get(Calendar.DAY_OF_YEAR);
        cmd = new UnifiedProtocol().createNewPacketWithParams(Device.NORDIC, Action.COMMAND, PipetteCommand.CNT_GET_APP_PERIOD, args.getString(3), Integer.toString(downYear),Integer.toString(upYear));
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext, PipetteNusOperation.NusOperationCode.GET_APP_COUNTERS_BETWEEN_TWO_DATE, cmd.getBytes(StandardCharsets.UTF_8), "getAppCountersBetweenTwoDate");
        mOperationList.add(operation);

    }

    /**
     * No date is converted here; args[1] is passed as a string as the only CNT_GET_APP parameter.
     */
    public void getAppCountersFromFirstPipetting(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String cmd;
        cmd = new UnifiedProtocol().createNewPacketWithParams(Device.NORDIC, Action.COMMAND, PipetteCommand.CNT_GET_APP, args.getString(1));
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.GET_APP_COUNTERS_FROM_FIRST_PIPETTING, cmd.getBytes(StandardCharsets.UTF_8), "getAppCountersFromFirstPipetting");
        mOperationList.add(operation);
    }

    public void getCountersFromFirstPipetting(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        // The packet has no parameters, and args is not read.
        String cmd = new UnifiedProtocol().createNewPacketWithoutParams(Device.NORDIC, Action.COMMAND,PipetteCommand.CNT_GET_PIP);

        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.GET_COUNTERS_FROM_FIRST_PIPETTING, cmd.getBytes(StandardCharsets.UTF_8), "getCountersFromFirstPipetting");
        mOperationList.add(operation);
    }

    /**
     * Only the day of year of args[1] is sent; a time on 15 Jan gives "15".
     */
    public void getPipetteCountersOfOneDay(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        Calendar c = java.util.Calendar.getInstance();
        Date downDate = new Date();
        downDate.setTime(args.getLong(1));
        c.setTime(downDate);
        int downYear = c.get(Calendar.DAY_OF_YEAR);
        String cmd = new UnifiedProtocol().createNewPacketWithParams(Device.NORDIC, Action.COMMAND,PipetteCommand.CNT_GET_DAY,Integer.toString(downYear) );

        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.GET_PIPETTING_COUNTER_FOR_ONE_DAY, cmd.getBytes(StandardCharsets.UTF_8), "getPipettingCounterForOneDay");
        mOperationList.add(operation);
    }

    /**
     * A reset is queued exactly like a read and differs only by its command and its
     * RESET_PIPETTE_COUNTERS_OF_ONE_DAY operation code.
     */
    public void resetPipetteCountersOfOneDay(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Calendar c = java.util.Calendar.getInstance();
        Date downDate = new Date();
        downDate.setTime(args.getLong(1));
        c.setTime(downDate);
        int downYear = c.get(Calendar.DAY_OF_YEAR);
        String cmd = new UnifiedProtocol().createNewPacketWithParams(Device.NORDIC, Action.COMMAND, PipetteCommand.CNT_RESET_DAY,Integer.toString(downYear));
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.RESET_PIPETTE_COUNTERS_OF_ONE_DAY, cmd.getBytes(StandardCharsets.UTF_8), "resetPipetteCountersOfOneDay");
        mOperationList.add(operation);
    }

    /**
     * Parameters go in this order: the day of year of args[1], then args[2] and args[3] as
     * strings. A missing index makes the getters throw JSONException before anything is queued.
     */
    public void setPipetteCountersOfOneDay(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        String cmd;
        Calendar c = java.util.Calendar.getInstance();
        Date downDate = new Date();
        downDate.setTime(args.getLong(1));
        c.setTime(downDate);
        int downYear = c.get(Calendar.DAY_OF_YEAR);
        cmd = new UnifiedProtocol().createNewPacketWithParams(Device.NORDIC, Action.COMMAND,PipetteCommand.CNT_SET_DAY,Integer.toString(downYear),args.getString(2), args.getString(3));
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.SET_COUNTER_FOR_ONE_DAY, cmd.getBytes(StandardCharsets.UTF_8), "setCountersForOneDay");
        mOperationList.add(operation);
    }

    /**
     * Calendar.MONTH counts from zero, so one is added to send 1 to 12; a date in March gives 2 +
     * 1 = "3". Neither the year nor the day is sent.
     */
    public void getPipetteCountersOfOneMonth(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Calendar c = java.util.Calendar.getInstance();
        Date downDate = new Date();
        downDate.setTime(args.getLong(1));
        c.setTime(downDate);
        int downMonth = c.get(Calendar.MONTH)+1;
        String cmd = new UnifiedProtocol().createNewPacketWithParams(Device.NORDIC, Action.COMMAND,PipetteCommand.CNT_GET_MON,Integer.toString(downMonth) );
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.GET_PIPETTING_COUNTER_FOR_ONE_MONTH, cmd.getBytes(StandardCharsets.UTF_8), "getPipettingCounterForOneMonth");
        mOperationList.add(operation);
    }

    /**
     * The month is converted the same way as in getPipetteCountersOfOneMonth and sent with
     * CNT_RESET_MONTH.
     */
    public void resetPipetteCountersOfOneMonth(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Calendar c = java.util.Calendar.getInstance();
        Date downDate = new Date();
        downDate.setTime(args.getLong(1));
        c.setTime(downDate);
        int downMonth = c.get(Calendar.MONTH)+1;
        String cmd = new UnifiedProtocol().createNewPacketWithParams(Device.NORDIC, Action.COMMAND, PipetteCommand.CNT_RESET_MONTH,Integer.toString(downMonth));
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.RESET_PIPETTE_COUNTERS_OF_ONE_MONTH, cmd.getBytes(StandardCharsets.UTF_8), "resetPipetteCountersOfOneMonth");
        mOperationList.add(operation);
    }

    /**
     * CNT_GET_ALL is sent with no parameters and no date read from args, under the
     * GET_PIPETTING_COUNTER_FOR_ONE_YEAR operation code.
     */
    public void getPipetteCountersOfOneYear(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        String cmd = new UnifiedProtocol().createNewPacketWithoutParams(Device.NORDIC, Action.COMMAND, PipetteCommand.CNT_GET_ALL);
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.GET_PIPETTING_COUNTER_FOR_ONE_YEAR, cmd.getBytes(StandardCharsets.UTF_8), "getPipettingCounterForOneYear");
        mOperationList.add(operation);
    }

    /**
     * This is a CNT_RESET_ALL request without parameters, queued like any other operation.
     */
    public void resetAllPipetteCounters(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        String cmd = new UnifiedProtocol().createNewPacketWithoutParams(Device.NORDIC, Action.COMMAND,PipetteCommand.CNT_RESET_ALL);
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.RESET_ALL_COUNTERS, cmd.getBytes(StandardCharsets.UTF_8), "resetAllCounters");
        mOperationList.add(operation);
    }

    /**
     * The two dates are converted as in getTotalCountersBetweenTwoDate, but the command is
     * CNT_GET_PERIOD, so the command code and operation code are all that tell the two requests
     * apart.
     */
    public void getPipetteCountersOfAPeriod(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Calendar c = java.util.Calendar.getInstance();
        Date downDate = new Date();
        downDate.setTime(args.getLong(1));
        c.setTime(downDate);
        int downYear = c.get(Calendar.DAY_OF_YEAR);
        Date upDate = new Date();
        upDate.setTime(args.getLong(2));
        c.setTime(upDate);
        int upYear = c.get(Calendar.DAY_OF_YEAR);

        String cmd = new UnifiedProtocol().createNewPacketWithParams(Device.NORDIC, Action.COMMAND, PipetteCommand.CNT_GET_PERIOD, Integer.toString(downYear), Integer.toString(upYear));
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.GET_PIPETTING_COUNTER_FOR_PERIOD, cmd.getBytes(StandardCharsets.UTF_8), "getPipettingCounterForaPeriod");
        mOperationList.add(operation);
    }

    /**
     * This is a CNT_GET_TOT_CYCLES request without parameters; args is not read.
     */
    public void getPipetteTotalCyclesCounter(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        String cmd = new UnifiedProtocol().createNewPacketWithoutParams(Device.NORDIC, Action.COMMAND,PipetteCommand.CNT_GET_TOT_CYCLES);
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.GET_PIPETTE_TOTAL_CYCLES_COUNTERS, cmd.getBytes(StandardCharsets.UTF_8), "getPipetteTotalCyclesCounter");
        mOperationList.add(operation);
    }

    /**
     * This is the reset counterpart of getPipetteTotalCyclesCounter, a CNT_RESET_TOT_CYCLES
     * request without parameters.
     */
    public void resetPipetteTotalCyclesCounter(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String cmd = new UnifiedProtocol().createNewPacketWithoutParams(Device.NORDIC, Action.COMMAND, PipetteCommand.CNT_RESET_TOT_CYCLES);
        Log.d(TAG, "CMD = " + cmd);
        PipetteNusOperation operation = new PipetteNusOperation(callbackContext,
                PipetteNusOperation.NusOperationCode.RESET_PIPETTE_TOTAL_CYCLES_COUNTERS, cmd.getBytes(StandardCharsets.UTF_8), "resetPipetteTotalCyclesCounter");
        mOperationList.add(operation);
    }

}
