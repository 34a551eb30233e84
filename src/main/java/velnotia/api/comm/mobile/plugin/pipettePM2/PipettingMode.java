/*
 * Runs a pipette through custom-mode liquid-handling sequences over a Bluetooth LE UART link for a
 * Cordova plugin. A start method stores the volume, speeds, texts and mix count, then asks the
 * pipette to turn its connection mode on. The public handler methods are fed the pipette's
 * replies, and each reply advances mCurrentCommand and sends the next packet, retries, or reports
 * an error. PIPET runs aspirate (then mix when mix1 is non-zero), dispense and purge;
 * MULTIDISPENSE runs aspirate (then mix), discard, one dispense per aliquot and purge. Progress
 * reaches JavaScript as stage/phase/mode JSON through keepCallback, and undoCommand interrupts
 * with a cancel or purge that is answered on a separate callback. Every packet goes through
 * sendOperationCmdToPipette, which writes it in chunks and resends it every four seconds until an
 * ACK handler stops the timer.
 */
package velnotia.api.comm.mobile.plugin.pipettePM2;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.JsonObject;
import com.polidea.rxandroidble2.RxBleConnection;

import velnotia.api.comm.mobile.plugin.helper.HelperClass;
import velnotia.api.comm.mobile.plugin.protocol.PipetteNusOperation;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;

/**
 * One instance tracks a single running sequence. The start methods overwrite the callback, the
 * parameters and the counters of any earlier run instead of queuing a new one.
 */
public class PipettingMode {

    private static final String TAG = "PipettingMode";
    /**
     * Receives every status JSON pushed with keepCallback, the final "OK" of a completed sequence,
     * and command or connection errors.
     */
    public CallbackContext mCallbackContext;
    /**
     * Set by undoCommand. It receives "purge" or "cancel" when an undo finishes, and the error
     * text when the pipette rejects the undo.
     */
    public CallbackContext mUndoCallbackContext;
    /**
     * Subscription of the current resend timer. Each ACK handler disposes it so that the command
     * is not written again.
     */
    Disposable mDisposable;
    Observable<Long> interval;
    /**
     * Number of dispenses already finished in MULTIDISPENSE. It is compared with nbrAliquots to
     * choose between another dispense and the final purge.
     */
    private int mAliquotCount = 0;
    /**
     * Limits two retry loops: the connection-mode requests that get an "off" reply, and the
     * commands whose ACK is not "OK".
     */
    private static final int SET_CONN_MAX_TRY = 5;
    /**
     * Number of timer-driven resends of one unacknowledged packet before "ACK_not_received" is
     * reported.
     */
    private static final int CMD_RESEND_MAX_TRY = 3;
    private List<PipetteNusOperation> mOperationList;
    private String mVolume;
    private String mAspirateText;
    private String mDispenseText;
    /**
     * Volume per dispense in MULTIDISPENSE. It is copied from mVolume, while
     * getMultiDispenseTotVolume derives the total from it.
     */
    private String mVolumeOneAliquot;
    /**
     * Pieces of the packet being sent, produced by HelperClass.chunkBinaryData and written in
     * order by sendNusDataChunks.
     */
    List<byte[]> mNusOperationComandChunks;
    private int mAspirateSpeed;
    private int mDispenseSpeed;
    private int mMix1;
    private int mMix2;
    /**
     * Count of digits after the decimal point in the volume string. Zero selects integer
     * arithmetic in getMultiDispenseTotVolume.
     */
    private int mVolumeFormat;
    private int nbrAliquots;
    /**
     * Index of the chunk being written. It is reset to 0 before each full send or resend.
     */
    private int mNusOperationComandChunksIdx;
    /**
     * Selects which pair of send and update methods the reply handlers dispatch to.
     */
    private eMode mCurrentMode = eMode.UNKNOWN;
    /**
     * Characteristic that receives every chunk written by sendNusDataChunks.
     */
    protected UUID BLE_PIPETTE_NUS_TX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Stage, phase and mode reported to JavaScript. Its phase also gates undoCommand and the undo
     * branch of the end handler.
     */
    private PipetteCmdState mCommandStatus;
    /**
     * Step being sent or awaited. ASPIRATE_MIX and PURGE_MIX live only here; the reported stage
     * maps them to ASPIRATION and PURGE.
     */
    private eStage mCurrentCommand = eStage.STANDBY;
    private ePhase currentPhase;
    private Observable<RxBleConnection> mConnectionObservable;
    /**
     * Count of "off" replies to connection-mode requests in the current run. It is reset by both
     * init methods.
     */
    private int mMdeConnectionTry = 0;
    /**
     * Becomes true on the first "on" reply so that a repeated "on" does not restart the sequence.
     * It is cleared when a sequence or undo finishes and whenever a new connection request is
     * sent.
     */
    private boolean mConnected;
    /**
     * When true, currentCommandACKHdl treats any ACK as the reply to the undo packet, without
     * matching it against mCurrentCommand.
     */
    private boolean isUndoing = false;
    /**
     * Number of non-"OK" command ACKs. Only the init methods reset it, so failures add up across
     * all steps of one run.
     */
    private int count = 0;
    /**
     * Cleared at each send and set by the handlers. The resend timer checks it on every tick.
     */
    private boolean isAckReceived = false;
    /**
     * Resends made by the current timer. It is reset at each send.
     */
    private int resendCmdCount = 0;
    /**
     * Last packet sent, kept only so that the resend log can print it.
     */
    private byte[] mCurrentCmdBytes;
    /**
     * Condition of the timer's takeWhile. It is set true when a packet is sent; the handlers and
     * the timer set it false to end the resends.
     */
    private boolean mStopInterval = true;
    /**
     * Shared container passed in by the caller. Each chunk write subscription is added here and
     * the previous one is removed.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * One-shot choice of the callback that gets "ACK_not_received" for the next packet.
     * sendCstmPurge and sendCstmCancel set it, and sendOperationCmdToPipette reads and clears it.
     */
    private CallbackContext mNextCmdErrorCallback;
    /**
     * Write subscription of the last chunk, removed from the composite before the next chunk is
     * written.
     */
    private Disposable mLastWriteDisposable;
    /**
     * Stores the connection observable, which is subscribed afresh for every chunk write.
     */
    public PipettingMode(Observable<RxBleConnection> mConnectionObservable, List<PipetteNusOperation> mOperationList, CompositeDisposable mCompositeDisposable) {
        this.mConnectionObservable = mConnectionObservable;
        this.mOperationList = mOperationList;
        /* init Pipettemode cmd state*/
        mCommandStatus = new PipetteCmdState();
        mCommandStatus.setStage(eStage.STANDBY);
        mCommandStatus.setPhase(ePhase.STANDBY);
        mCommandStatus.setMode(eMode.UNKNOWN);
        this.mCompositeDisposable = mCompositeDisposable;
        mConnected = false;
        isUndoing = false;
        count = 0;
        isAckReceived = false;
        interval = null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Mode name written to the "mode" key of the status JSON.
     */
    public enum eMode {
        PIPET("PIPET"),
        MULTIDISPENSE("MULTIDISPENSE"),
        UNKNOWN("UNKNOWN");
        private String mMode;

        eMode(String mode) {
            mMode = mode;
        }

        public String getPipetteMode() {
            return mMode;
        }

    }

    /**
     * Stage text written to the "stage" key, for example "Aspiration". ASPIRATE_MIX and PURGE_MIX
     * are never passed to setStage in this class.
     */
    public enum eStage {
        STANDBY("Standby"),
        ASPIRATION("Aspiration"),
        DISPENSE("Dispense"),
        MIX("Mix"),
        DISCARD("Discard"),
        PURGE("Purge"),
        UNKNOWN("Unknown"),
        PURGE_MIX("PURGE_MIX"),
        ASPIRATE_MIX("ASPIRATE_MIX");
        private String mStage;

        eStage(String stage) {
            mStage = stage;
        }

        public String getPipetteStage() {
            return mStage;
        }

    }

    /**
     * Life cycle of one command: WaitingForACK after sending, WaitingForStart after an "OK" ACK,
     * Executing on the start notice, Done on the end notice, Undoing after an accepted undo, and
     * STANDBY at rest.
     */
    public enum ePhase {
        WaitingForACK("WaitingForACK"),
        WaitingForStart("WaitingForStart"),
        Executing("Executing"),
        Undoing("Undoing"),
        Done("Done"),
        STANDBY("Standby");

        private String mPhase;

        ePhase(String phase) {
            mPhase = phase;
        }

        public String getPipettePhase() {
            return mPhase;
        }

    }

    /**
     * Arguments are read from index 1 to 7 in this order: volume, aspirate speed, dispense speed,
     * aspirate text, dispense text, mix1, mix2. Index 0 is not read here.
     */
    public void startPIPETMode(CordovaArgs args, CallbackContext callbackcontext) throws JSONException {
        Log.d(TAG, "startPIPETMode...." + args.toString().length());
        mCallbackContext = callbackcontext;
        // isNull is true both for a missing index and for a JSON null, so any absent argument ends
        // the call here.
        if (args.isNull(1) || args.isNull(2) || args.isNull(3) || args.isNull(4) || args.isNull(5) || args.isNull(6) || args.isNull(7)) {
            mCallbackContext.error("argument missing");
            return;
        }
        String volume = args.optString(1);
        int aspirateSpeed = args.optInt(2);
        int dispenseSpeed = args.optInt(3);
        String aspirateText = args.optString(4);
        String dispenseText = args.optString(5);
        int mix1 = args.optInt(6);
        int mix2 = args.optInt(7);
        // optInt yields 0 for a value that is not numeric, so such speeds are rejected here. A
        // zero mix1 is accepted and means the sequence runs without mixing.
        if (volume.length() == 0 || aspirateSpeed == 0 || dispenseSpeed == 0 || aspirateText.length() == 0 || dispenseText.length() == 0)
            mCallbackContext.error("argument missing");
        else {
            Log.d(TAG, "volume = " + volume);
            Log.d(TAG, "aspirateSpeed = " + aspirateSpeed);
            Log.d(TAG, "dispenseSpeed = " + dispenseSpeed);
            Log.d(TAG, "aspirateText = " + aspirateText);
            Log.d(TAG, "dispenseText = " + dispenseText);
            Log.d(TAG, "mix1 = " + mix1);
            Log.d(TAG, "mix2 = " + mix2);
            // Reached only with valid arguments. The sequence itself starts when connectedModeHdl
            // receives "on".
            initPipetteMode(volume, aspirateSpeed, dispenseSpeed, aspirateText, dispenseText, mix1, mix2);
        }
    }


    /**
     * Arguments are read from index 1 to 8: volume, aliquot count, aspirate speed, dispense speed,
     * aspirate text, dispense text, mix1, mix2.
     */
    public void startMultiDispenseMode(CordovaArgs args, CallbackContext callbackcontext) throws JSONException {
        Log.d(TAG, "startMultiDispenseMode....");
        mCallbackContext = callbackcontext;
        if (args.isNull(1) || args.isNull(2) || args.isNull(3) || args.isNull(4) || args.isNull(5) || args.isNull(6) || args.isNull(7) || args.isNull(8))
            mCallbackContext.error("argument missing");
        else {
            String volume = args.optString(1);
            int nbrAliquots = args.optInt(2);
            int aspirateSpeed = args.optInt(3);
            int dispenseSpeed = args.optInt(4);
            String aspirateText = args.optString(5);
            String dispenseText = args.optString(6);
            int mix1 = args.optInt(7);
            int mix2 = args.optInt(8);
            // Only the volume, the two speeds and the two texts are checked for emptiness or zero.
            if (volume.length() == 0 || aspirateSpeed == 0 || dispenseSpeed == 0 || aspirateText.length() == 0 || dispenseText.length() == 0)
                mCallbackContext.error("argument missing");
            else {
                Log.d(TAG, "volume = " + volume);
                Log.d(TAG, "aliquot = " + nbrAliquots);
                Log.d(TAG, "aspirateSpeed = " + aspirateSpeed);
                Log.d(TAG, "dispenseSpeed = " + dispenseSpeed);
                Log.d(TAG, "aspirateText = " + aspirateText);
                Log.d(TAG, "dispenseText = " + dispenseText);
                Log.d(TAG, "mix1 = " + mix1);
                Log.d(TAG, "mix2 = " + mix2);
                initMultidispenseMode(volume, nbrAliquots, aspirateSpeed, dispenseSpeed, aspirateText, dispenseText, mix1, mix2);
            }
        }
    }

    /**
     * Stores the run parameters and resets the counters before requesting connection mode, because
     * connectedModeHdl and the later steps read these fields when the replies arrive.
     */
    public void initMultidispenseMode(String volume, int aliquot, int aspirateSpeed, int dispenseSpeed, String aspirateText, String dispenseText, int mix1, int mix2) {
        isUndoing = false;
        count = 0;
        mVolume = volume;
        nbrAliquots = aliquot;
        mAspirateSpeed = aspirateSpeed;
        mDispenseSpeed = dispenseSpeed;
        mAspirateText = aspirateText;
        mDispenseText = dispenseText;
        mMix1 = mix1;
        mMix2 = mix2;
        mCommandStatus.setMode(eMode.MULTIDISPENSE);

        // split takes a regular expression, so the dot is escaped. For example, "12.50" gives
        // ["12", "50"] and a format of 2, while "10" gives one element and a format of 0.
        String[] tempVolumeStr = volume.split("\\.");
        //calculate the volume value if we have a float one
        if (tempVolumeStr.length > 1) {
            mVolumeFormat = tempVolumeStr[1].length();
        } else {
            mVolumeFormat = 0;
        }
        mVolumeOneAliquot = mVolume;
        mMdeConnectionTry = 0;
        mAliquotCount = 0;
        mCurrentMode = eMode.MULTIDISPENSE;
        setCstmConnectedMode("on");
    }

    /**
     * Does the same as initMultidispenseMode for PIPET, except that mVolumeFormat and
     * mAliquotCount are left untouched. The undo flag and the failure count are reset after the
     * connection request has been sent.
     */
    public void initPipetteMode(String volume, int aspirateSpeed, int dispenseSpeed, String aspirateText, String dispenseText, int mix1, int mix2) {
        mVolume = volume;
        mAspirateSpeed = aspirateSpeed;
        mDispenseSpeed = dispenseSpeed;
        mAspirateText = aspirateText;
        mDispenseText = dispenseText;
        mMix1 = mix1;
        mMix2 = mix2;
        mMdeConnectionTry = 0;
        mCommandStatus.setMode(eMode.PIPET);
        mCurrentMode = eMode.PIPET;
        setCstmConnectedMode("on");
        isUndoing = false;
        count = 0;
    }

    /**
     * Returns the per-aliquot volume times nbrAliquots as text, with the same number of decimals
     * as the input. For example, "0.1" × 3 gives the double 0.30000000000000004, which is rounded
     * back to "0.3", and "20" × 4 gives "80".
     */
    private String getMultiDispenseTotVolume() {
        Double t;
        if (mVolumeFormat != 0) {
            BigDecimal value;
            double rv = Double.valueOf(Double.parseDouble(mVolume));
            t = rv * nbrAliquots;
            // new BigDecimal(double) keeps the exact binary value, so setScale with HALF_UP is
            // what trims the floating-point noise to mVolumeFormat digits.
            value = new BigDecimal(t.doubleValue());
            Log.d(TAG, "volume value  : " + value.setScale(mVolumeFormat, RoundingMode.HALF_UP).toString());
            return value.setScale(mVolumeFormat, RoundingMode.HALF_UP).toString();
        } else {
            // Integer path, used when the volume has no dot. parseInt throws NumberFormatException
            // if the text is not a plain integer.
            t = Double.valueOf(Integer.parseInt(mVolume) * nbrAliquots);
            return String.valueOf(t.intValue());
        }
    }

    /**
     * Refuses while a command runs or awaits its ACK. Otherwise it picks a cancel or a purge
     * according to mCurrentCommand and the phase, and sets isUndoing so that the next ACK is
     * routed to the undo branch.
     */
    public void undoCommand(CordovaArgs args, CallbackContext callbackcontext) throws JSONException {
        mUndoCallbackContext = callbackcontext;
        if (mCommandStatus.mPhase == ePhase.Executing || mCommandStatus.mPhase == ePhase.WaitingForACK) {
            mUndoCallbackContext.error("executing/waitingACK");
        } else {
            switch (mCurrentCommand) {
                case STANDBY:
                    mUndoCallbackContext.error("pipette in STBY");
                    break;
                case PURGE_MIX:
                case PURGE:
                case DISCARD:
                case DISPENSE:
                    // Dispense-type steps are purged while waiting for start and cancelled once
                    // done. In any other phase nothing is sent and the undo callback gets no
                    // answer.
                    if (mCommandStatus.mPhase == ePhase.WaitingForStart) {
                        isUndoing = true;
                        HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                        // The last argument routes an ACK timeout for this purge to
                        // mUndoCallbackContext.
                        sendCstmPurge(String.valueOf(mDispenseSpeed), "false", UnifiedProtocol.PurgeCode.purge_auto, true);
                    } else if (mCommandStatus.mPhase == ePhase.Done) {
                        isUndoing = true;
                        HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                        sendCstmCancel();
                    }
                    break;
                // The cancel is sent in any allowed phase. cancelCommandHdl then decides whether a
                // purge must follow.
                case MIX:
                    isUndoing = true;
                    HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                    sendCstmCancel();
                    break;
                // Aspiration steps work the other way from dispense steps: they are cancelled
                // while waiting for start and purged once done.
                case ASPIRATE_MIX:
                case ASPIRATION:
                    if (mCommandStatus.mPhase == ePhase.WaitingForStart) {
                        isUndoing = true;
                        HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                        sendCstmCancel();
                    } else if (mCommandStatus.mPhase == ePhase.Done) {
                        isUndoing = true;
                        HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                        sendCstmPurge(String.valueOf(mDispenseSpeed), "false", UnifiedProtocol.PurgeCode.purge_auto, true);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Sets the reported stage, marks it WaitingForACK, sends the packet for mCurrentCommand and
     * pushes the new status. STANDBY only resets the status and sends nothing.
     */
    private void PipetModeSendCommand() {
        switch (mCurrentCommand) {
            case STANDBY:
                mCommandStatus.setStage(eStage.STANDBY);
                mCommandStatus.setPhase(ePhase.STANDBY);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                break;
            case ASPIRATE_MIX:
            case ASPIRATION:
                mCommandStatus.setStage(eStage.ASPIRATION);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                // The aspirate text is passed as both display texts of the packet.
                sendCstmAspirate(mVolume, "false", mAspirateText, mAspirateText, String.valueOf(mAspirateSpeed));
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case DISPENSE:
                mCommandStatus.setStage(eStage.DISPENSE);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                sendCstmDispense(mVolume, "false", mDispenseText, mDispenseText, String.valueOf(mDispenseSpeed));
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case MIX:
                mCommandStatus.setStage(eStage.MIX);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                // Mixes at the single volume mVolume, with mMix1 as the repetition count.
                sendCstmMix(mVolume, String.valueOf(mDispenseSpeed), String.valueOf(mAspirateSpeed), String.valueOf(mMix1), "false", "click to mix");
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case PURGE_MIX:
                mCommandStatus.setStage(eStage.PURGE);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                sendCstmPurge(String.valueOf(mDispenseSpeed), "false", UnifiedProtocol.PurgeCode.purge_auto, false);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case PURGE:
                mCommandStatus.setStage(eStage.PURGE);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                // "true" also makes sendCstmPurge use the text "purge" instead of "click to
                // purge".
                sendCstmPurge(String.valueOf(mDispenseSpeed), "true", UnifiedProtocol.PurgeCode.purge_auto, false);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            default:
                break;


        }

    }

    /**
     * Called when the pipette reports that the current step has ended. It marks the step Done and
     * advances to the next one: ASPIRATION, then DISPENSE, then PURGE, then STANDBY. With mixing,
     * ASPIRATE_MIX goes to MIX and MIX goes to DISPENSE.
     */
    private void PipetteUpdateStatus() {

        switch (mCurrentCommand) {
            case STANDBY:
                mCommandStatus.setStage(eStage.STANDBY);
                mCommandStatus.setPhase(ePhase.STANDBY);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case ASPIRATION:
                mCommandStatus.setStage(eStage.ASPIRATION);
                mCommandStatus.setPhase(ePhase.Done);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());

                mCurrentCommand = eStage.DISPENSE;
                PipetModeSendCommand();
                break;
            case DISPENSE:
                mCommandStatus.setStage(eStage.DISPENSE);
                mCommandStatus.setPhase(ePhase.Done);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());

                mCurrentCommand = eStage.PURGE;

                PipetModeSendCommand();
                break;
            case MIX:
                mCommandStatus.setStage(eStage.MIX);
                mCommandStatus.setPhase(ePhase.Done);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                /* done update the current status and send the cmd to pipette to next itration*/
                mCurrentCommand = eStage.DISPENSE;
                PipetModeSendCommand();
                break;
            case PURGE_MIX:
                mCommandStatus.setStage(eStage.PURGE);
                mCommandStatus.setPhase(ePhase.Done);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                /* done update the current status and send the cmd to pipette to next itration*/
                mCurrentCommand = eStage.ASPIRATION;
                PipetModeSendCommand();
                break;
            case PURGE:
                mCommandStatus.setStage(eStage.PURGE);
                mCommandStatus.setPhase(ePhase.Done);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                // Three pushes go out in order: the Done status of the purge, "OK" for the whole
                // sequence, and the STANDBY status.
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                // keep callback the OK for the user dispense cmd
                HelperClass.keepCallback(mCallbackContext, "OK");
                mCommandStatus.setStage(eStage.STANDBY);
                mCommandStatus.setPhase(ePhase.STANDBY);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                mCurrentCommand = eStage.STANDBY;
                // Clearing this lets the next "on" reply start a new sequence.
                mConnected = false;
                break;
            case ASPIRATE_MIX:
                mCommandStatus.setStage(eStage.ASPIRATION);
                mCommandStatus.setPhase(ePhase.Done);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                mCurrentCommand = eStage.MIX;
                PipetModeSendCommand();
                break;
            default:
                break;
        }
    }

    /**
     * Works like PipetModeSendCommand but with the multi-dispense packets. DISPENSE sends the
     * repetitive dispense, and PURGE and PURGE_MIX both send a non-repetitive purge.
     */
    private void MultiDispenseModeSendCommand() {
        switch (mCurrentCommand) {
            case STANDBY:
                mCommandStatus.setStage(eStage.STANDBY);
                mCommandStatus.setPhase(ePhase.STANDBY);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                break;
            case ASPIRATE_MIX:
            case ASPIRATION:
                mCommandStatus.setStage(eStage.ASPIRATION);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                // With mixing, the full total volume is aspirated through the custom command.
                // Otherwise the repetitive aspirate carries the per-aliquot volume and
                // nbrAliquots.
                if (mCurrentCommand == eStage.ASPIRATE_MIX) {
                    sendCstmAspirate(getMultiDispenseTotVolume(), "false", mAspirateText, mAspirateText, String.valueOf(mAspirateSpeed));
                } else {
                    sendCstmAspirateRep("false", mVolume);
                }
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case DISPENSE:
                mCommandStatus.setStage(eStage.DISPENSE);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                sendCstmDispenseRep("false");
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case DISCARD:
                mCommandStatus.setStage(eStage.DISCARD);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                sendCstmDiscard("false");
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case PURGE_MIX:
            case PURGE:
                mCommandStatus.setStage(eStage.PURGE);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                sendCstmPurge(String.valueOf(mDispenseSpeed), "false", UnifiedProtocol.PurgeCode.purge_auto, false);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case MIX:
                mCommandStatus.setStage(eStage.MIX);
                mCommandStatus.setPhase(ePhase.WaitingForACK);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                // The mix also uses the total volume, matching the custom aspiration before it.
                sendCstmMix(getMultiDispenseTotVolume(), String.valueOf(mDispenseSpeed), String.valueOf(mAspirateSpeed), String.valueOf(mMix1), "false", "click to mix");
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            default:
                break;


        }
    }


    /**
     * Advances the multi-dispense sequence on each end notice: ASPIRATION goes to DISCARD, DISCARD
     * goes to DISPENSE, and DISPENSE repeats until the aliquots are done and then goes to PURGE.
     * With mixing, ASPIRATE_MIX goes to MIX and MIX goes to DISCARD.
     */
    private void MultiDispenseUpdateStatus() {

        switch (mCurrentCommand) {
            case STANDBY:
                mCommandStatus.setStage(eStage.STANDBY);
                mCommandStatus.setPhase(ePhase.STANDBY);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                break;
            case ASPIRATION:
                mCommandStatus.setStage(eStage.ASPIRATION);
                mCommandStatus.setPhase(ePhase.Done);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());

                mCurrentCommand = eStage.DISCARD;
                MultiDispenseModeSendCommand();
                break;
            case ASPIRATE_MIX:
                mCommandStatus.setStage(eStage.ASPIRATION);
                mCommandStatus.setPhase(ePhase.Done);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());

                mCurrentCommand = eStage.MIX;
                MultiDispenseModeSendCommand();
                break;
            case DISPENSE:
                mCommandStatus.setStage(eStage.DISPENSE);
                mCommandStatus.setPhase(ePhase.Done);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                /* done update the current status and send the cmd to pipette to next itration */
                mAliquotCount++;
                if (mAliquotCount < nbrAliquots)
                    mCurrentCommand = eStage.DISPENSE;
                else
                    mCurrentCommand = eStage.PURGE;
                MultiDispenseModeSendCommand();
                break;
            case DISCARD:
                mCommandStatus.setStage(eStage.DISCARD);
                mCommandStatus.setPhase(ePhase.Done);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());

                mCurrentCommand = eStage.DISPENSE;

                MultiDispenseModeSendCommand();
                break;
            case MIX:
                mCommandStatus.setStage(eStage.MIX);
                mCommandStatus.setPhase(ePhase.Done);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                /* done update the current status and send the cmd to pipette to next itration*/
                mCurrentCommand = eStage.DISCARD;
                MultiDispenseModeSendCommand();
                break;
            case PURGE:
                mCommandStatus.setStage(eStage.PURGE);
                mCommandStatus.setPhase(ePhase.Done);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());

                /*keep callback the OK for the user dispense cmd*/
                HelperClass.keepCallback(mCallbackContext, "OK");
                mCurrentCommand = eStage.STANDBY;
                mCommandStatus.setStage(eStage.STANDBY);
                mCommandStatus.setPhase(ePhase.STANDBY);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                mConnected = false;
                break;
            case PURGE_MIX:
                mCommandStatus.setStage(eStage.PURGE);
                mCommandStatus.setPhase(ePhase.Done);
                Log.d(TAG, "currentStatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());

                mCurrentCommand = eStage.ASPIRATION;
                MultiDispenseModeSendCommand();
                break;
            default:
                break;
        }
    }

    /* send customize asp */
    private void sendCstmAspirate(String volume, String repetitive, String aspText, String remText, String speedValue) {
        // The packet fields are ordered volume, speed, aspirate text, second text and repetitive
        // flag, which differs from the order of this method's parameters.
        String packet = new UnifiedProtocol().createNewPacketWithParams(
                UnifiedProtocol.Device.NORDIC,
                UnifiedProtocol.Action.COMMAND,
                UnifiedProtocol.PipetteCommand.MDE_CUSTOM_ASP,
                String.valueOf(volume), speedValue, aspText, remText, repetitive
        );
        Log.d(TAG, "CMD = " + packet);
        sendOperationCmdToPipette(packet.getBytes(StandardCharsets.UTF_8));


    }

    /* send customize purge */
    private void sendCstmPurge(String speedValue, String repetitive, UnifiedProtocol.PurgeCode mPurgeCode, boolean toUndo) {
        // An undo purge reports its ACK timeout to the undo callback, and a normal purge reports
        // it to the main callback.
        CallbackContext callbackContextToError;
        if(toUndo)
            callbackContextToError = mUndoCallbackContext;
        else
            callbackContextToError = mCallbackContext;
        // A non-repetitive purge gets the text "click to purge", and any other flag value gets
        // "purge".
        String str = repetitive.equals("false") ? "click to purge" : "purge";
        String packet = new UnifiedProtocol().createNewPacketWithParams(
                UnifiedProtocol.Device.NORDIC,
                UnifiedProtocol.Action.COMMAND,
                UnifiedProtocol.PipetteCommand.MDE_CUSTOM_PURGE,
                String.valueOf(mPurgeCode.getPurgeCode()), speedValue, str, repetitive
        );
        Log.d(TAG, "CMD = " + packet);
        // Must be set before sendOperationCmdToPipette, which reads this field once and clears it.
        mNextCmdErrorCallback = callbackContextToError;
        sendOperationCmdToPipette(packet.getBytes(StandardCharsets.UTF_8));

    }


    /* send customize disp */
    private void sendCstmDispense(String volume, String repetitive, String s_text1, String s_text2, String speedValue) {
        // Fields are ordered volume, speed, first text, second text and repetitive flag.
        String packet = new UnifiedProtocol().createNewPacketWithParams(
                UnifiedProtocol.Device.NORDIC,
                UnifiedProtocol.Action.COMMAND,
                UnifiedProtocol.PipetteCommand.MDE_CUSTOM_DISPENSE,
                volume, speedValue, s_text1, s_text2, repetitive
        );
        Log.d(TAG, "CMD = " + packet);
        sendOperationCmdToPipette(packet.getBytes(StandardCharsets.UTF_8));
    }

    /* send customize mix */
    private void sendCstmMix(String volume, String dispspeedValue, String aspspeedValue, String nbr, String repetitive, String s_mix) {
        // The packet puts the aspiration speed before the dispense speed, while this method takes
        // the dispense speed first. The callers pass mDispenseSpeed and then mAspirateSpeed.
        String packet = new UnifiedProtocol().createNewPacketWithParams(
                UnifiedProtocol.Device.NORDIC,
                UnifiedProtocol.Action.COMMAND,
                UnifiedProtocol.PipetteCommand.MDE_CUSTOM_MIX,
                String.valueOf(volume), aspspeedValue, dispspeedValue, nbr, s_mix, repetitive
        );
        Log.d(TAG, "CMD = " + packet);
        sendOperationCmdToPipette(packet.getBytes(StandardCharsets.UTF_8));
    }


    /* send MULTIDISPENSE aspiration cmd */
    private void sendCstmAspirateRep(String repetitive, String volume) {
        // Packet fields: the literal "REPETITIVE", the volume per aliquot, the aliquot count, the
        // aspirate speed, the aspirate text and the flag.
        String packet = new UnifiedProtocol().createNewPacketWithParams(
                UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND,
                UnifiedProtocol.PipetteCommand.MDE_ASP_REP,
                "REPETITIVE",
                volume, String.valueOf(nbrAliquots), String.valueOf(mAspirateSpeed), mAspirateText, repetitive
        );
        Log.d(TAG, "CMD = " + packet);
        sendOperationCmdToPipette(packet.getBytes(StandardCharsets.UTF_8));
    }

    /* send MULTIDISPENSE discard cmd */
    private void sendCstmDiscard(String repetitive) {
        // The discard is sent at the aspirate speed with the fixed text "Discard".
        String packet = new UnifiedProtocol().createNewPacketWithParams(
                UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND,
                UnifiedProtocol.PipetteCommand.MDE_DO_DISCARD,
                "REPETITIVE",
                String.valueOf(mAspirateSpeed), "Discard", repetitive
        );
        Log.d(TAG, "CMD = " + packet);
        sendOperationCmdToPipette(packet.getBytes(StandardCharsets.UTF_8));
    }

    /* send MULTIDISPENSE dispense cmd */
    private void sendCstmDispenseRep(String repetitive) {
        // Sends the remaining count and the total. With 3 aliquots the display reads "REPET 3/3",
        // then "REPET 2/3", then "REPET 1/3", because mAliquotCount is raised before each further
        // dispense.
        String packet = new UnifiedProtocol().createNewPacketWithParams(
                UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND,
                UnifiedProtocol.PipetteCommand.MDE_DISP_REP,
                String.valueOf(mVolumeOneAliquot), String.valueOf(nbrAliquots - mAliquotCount),
                String.valueOf(nbrAliquots), String.valueOf(mDispenseSpeed), "REPET " + (nbrAliquots - mAliquotCount) + "/" + nbrAliquots, repetitive
        );
        Log.d(TAG, "CMD = " + packet);
        sendOperationCmdToPipette(packet.getBytes(StandardCharsets.UTF_8));
    }


    /* send cancel cmd */
    private void sendCstmCancel() {
        // The cancel packet has no parameters. Its ACK timeout is sent to the undo callback.
        String packet = new UnifiedProtocol().createNewPacketWithoutParams(
                UnifiedProtocol.Device.NORDIC,
                UnifiedProtocol.Action.COMMAND,
                UnifiedProtocol.PipetteCommand.MDE_CANCEL
        );
        Log.d(TAG, "CMD = " + packet);
        mNextCmdErrorCallback = mUndoCallbackContext;
        sendOperationCmdToPipette(packet.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Start notice from the pipette. It moves the phase to Executing only when the reply names the
     * awaited command, and is ignored while an undo purge runs.
     */
    public void currentCommandStartHdl(String response) {
        if (mCommandStatus.mPhase != ePhase.Undoing) {
            if (checkCurrentCmd(response)) {
                mCommandStatus.setPhase(ePhase.Executing);
                Log.d(TAG, "currenttatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
            } else {
                Log.d(TAG, "BAD ACK RECEIVED");
            }
        }
    }

    /**
     * End notice from the pipette. During an undo, only the end of a purge completes it: "purge"
     * goes to the undo callback and the status returns to STANDBY. Otherwise a matching reply
     * advances the sequence of the current mode.
     */
    public void currentCommandEndtHdl(String response) {
        if (mCommandStatus.mPhase == ePhase.Undoing) {
            Log.d(TAG, "unoing purge hdl");
            if (response.contains(UnifiedProtocol.PipetteCommand.MDE_CUSTOM_PURGE.getCommand())) {
                HelperClass.keepCallback(mUndoCallbackContext, "purge");
                mCurrentCommand = eStage.STANDBY;
                mCommandStatus.setStage(eStage.STANDBY);
                mCommandStatus.setPhase(ePhase.STANDBY);
                mConnected = false;
                isUndoing = false;
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
            }
        } else {
            if (checkCurrentCmd(response)) {
                Log.d(TAG, "other op hdl");
                switch (mCurrentMode) {
                    case PIPET:
                        PipetteUpdateStatus();
                        break;
                    case MULTIDISPENSE:
                        MultiDispenseUpdateStatus();
                        break;
                    default:
                        break;
                }

            } else {
                Log.d(TAG, "BAD ACK RECEIVED");
            }
        }
    }

    /*connect to cstm mode*/
    public void setCstmConnectedMode(String mode) {
        mConnected = false;
        String packet = new UnifiedProtocol().createNewPacketWithParams(
                UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND,
                UnifiedProtocol.PipetteCommand.MDE_CONNECTION_MODE,
                "" + mode
        );
        Log.d(TAG, "CMD = " + packet);
        sendOperationCmdToPipette(packet.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Matches by substring the command named in the reply against the awaited step. Aspiration and
     * dispense accept both the custom and the repetitive command names, because the two modes use
     * different packets for the same stage.
     */
    private Boolean checkCurrentCmd(String response) {
        if (response.contains(UnifiedProtocol.PipetteCommand.MDE_CUSTOM_ASP.getCommand()) && (mCurrentCommand == eStage.ASPIRATION || mCurrentCommand == eStage.ASPIRATE_MIX)) {
            return true;
        } else if (response.contains(UnifiedProtocol.PipetteCommand.MDE_CUSTOM_DISPENSE.getCommand()) && (mCurrentCommand == eStage.DISPENSE)) {
            return true;
        } else if (response.contains(UnifiedProtocol.PipetteCommand.MDE_CUSTOM_PURGE.getCommand()) && (mCurrentCommand == eStage.PURGE || mCurrentCommand == eStage.PURGE_MIX)) {
            return true;
        } else if (response.contains(UnifiedProtocol.PipetteCommand.MDE_CUSTOM_MIX.getCommand()) && (mCurrentCommand == eStage.MIX)) {
            return true;
        } else if (response.contains(UnifiedProtocol.PipetteCommand.MDE_ASP_REP.getCommand()) && (mCurrentCommand == eStage.ASPIRATION || mCurrentCommand == eStage.ASPIRATE_MIX)) {
            return true;
        } else if (response.contains(UnifiedProtocol.PipetteCommand.MDE_DISP_REP.getCommand()) && (mCurrentCommand == eStage.DISPENSE)) {
            return true;
        } else if (response.contains(UnifiedProtocol.PipetteCommand.MDE_DO_DISCARD.getCommand()) && (mCurrentCommand == eStage.DISCARD)) {
            return true;
        }

        return false;
    }

    /**
     * ACK for a sent packet. A matching "OK" moves the phase to WaitingForStart. Any other
     * matching reply resends the same step until count reaches SET_CONN_MAX_TRY, and then the
     * reply text is sent as an error.
     */
    public void currentCommandACKHdl(String response) {
        //fixme : set the numbr of trails
        if (!isUndoing) {
            if (checkCurrentCmd(response)) {
                isAckReceived = true;
                mStopInterval = false;
                // Disposing the timer stops further resends of the command that has just been
                // acknowledged.
                if (mDisposable != null) mDisposable.dispose();
                if (response.contains("OK")) {
                    mCommandStatus.setPhase(ePhase.WaitingForStart);
                    Log.d(TAG, "currenttatus : " + mCommandStatus.toStr());
                    HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                } else {
                    Log.d(TAG, "commande failed : ");
                    // With a limit of 5, failures 1 to 4 resend the step and the fifth failure
                    // reports the error.
                    count++;
                    if (count < SET_CONN_MAX_TRY) {
                        switch (mCurrentMode) {

                            case PIPET:
                                // The resend goes through the normal send path, so it also starts
                                // a new timer with its own resend count.
                                PipetModeSendCommand();
                                break;
                            case MULTIDISPENSE:
                                MultiDispenseModeSendCommand();
                                break;
                            default:
                                break;
                        }
                    } else {
                        mCallbackContext.error(response);
                    }
                }
            } else {
                Log.d(TAG, "BAD ACK RECEIVED");
            }
        } else {
            // In the undo branch any ACK is accepted without checking which command it names.
            isAckReceived = true;
            mStopInterval = false;
            if (mDisposable != null) mDisposable.dispose();
            if (response.contains("OK")) {
                mCommandStatus.setPhase(ePhase.Undoing);
                Log.d(TAG, "currenttatus : " + mCommandStatus.toStr());
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
            } else {
                Log.d(TAG, "undo failed : ");
                // The status is not changed, so the sequence stays in the phase it had before the
                // undo request.
                mUndoCallbackContext.error(response);
                isUndoing = false;
            }


        }
    }

    /**
     * Reply to a connection-mode request. The first "on" starts the sequence with ASPIRATE_MIX
     * when mix1 is non-zero and with ASPIRATION otherwise; a repeated "on" while connected is
     * ignored. "on" is checked before "off".
     */
    public void connectedModeHdl(String response) {
        isAckReceived = true;
        mStopInterval = false;
        if (mDisposable != null) mDisposable.dispose();
        Log.d(TAG, "connection result : " + response);
        if (response.contains("on") || response.contains("ON")) {
            if (!mConnected) {
                mConnected = true;

                if (mMix1 != 0) {
                    mCurrentCommand = eStage.ASPIRATE_MIX;
                } else {
                    mCurrentCommand = eStage.ASPIRATION;
                }
                if (mCurrentMode == eMode.PIPET) {
                    PipetModeSendCommand();
                } else if (mCurrentMode == eMode.MULTIDISPENSE) {

                    MultiDispenseModeSendCommand();
                }
            }
        } else if (response.contains("off") || response.contains("OFF")) {
            mConnected = false;
            // With a limit of 5, off replies 1 to 4 send the request again and the fifth reports
            // the reply as an error.
            mMdeConnectionTry++;
            if (mMdeConnectionTry < SET_CONN_MAX_TRY) {
                setCstmConnectedMode("on");
            } else {
                mCallbackContext.error(response);
            }
        }

    }

    /**
     * Reply to a cancel. For a MIX step that is waiting to start, the cancel is followed by an
     * undo purge, whose end notice later answers the undo callback. For a finished MIX or any
     * other step, "cancel" is reported and everything returns to STANDBY.
     */
    public void cancelCommandHdl(String response) {
        isAckReceived = true;
        mStopInterval = false;
        if (mDisposable != null) mDisposable.dispose();
        if (response.contains("OK")) {
            if (mCurrentCommand == eStage.MIX) {
                if (mCommandStatus.mPhase == ePhase.WaitingForStart) {
                    isUndoing = true;
                    HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                    sendCstmPurge(String.valueOf(mDispenseSpeed), "false", UnifiedProtocol.PurgeCode.purge_auto, true);
                } else if (mCommandStatus.mPhase == ePhase.Done) {
                    HelperClass.keepCallback(mUndoCallbackContext, "cancel");
                    mCurrentCommand = eStage.STANDBY;
                    mCommandStatus.setStage(eStage.STANDBY);
                    mCommandStatus.setPhase(ePhase.STANDBY);
                    HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                    mConnected = false;
                    isUndoing = false;
                }
            } else {
                HelperClass.keepCallback(mUndoCallbackContext, "cancel");
                mCurrentCommand = eStage.STANDBY;
                mCommandStatus.setStage(eStage.STANDBY);
                mCommandStatus.setPhase(ePhase.STANDBY);
                HelperClass.keepCallback(mCallbackContext, "" + mCommandStatus.toStr());
                mConnected = false;
                isUndoing = false;
            }
        } else {
            isUndoing = false;
            mUndoCallbackContext.error(response);
        }

    }

    /**
     * Holds the status that is reported to JavaScript. Its fields are read directly by the outer
     * class.
     */
    class PipetteCmdState {
        private eStage mStage;
        private ePhase mPhase;
        private eMode mMode;

        public PipetteCmdState() {
        }

        public void setStage(eStage stage) {
            this.mStage = stage;
        }

        public void setPhase(ePhase phase) {
            this.mPhase = phase;
        }

        public ePhase getPhase() {
            return this.mPhase;
        }

        public eStage getStage() {
            return this.mStage;
        }

        public void setMode(eMode mode) {
            this.mMode = mode;
        }

        /**
         * Produces, for example, {"stage":"Aspiration","phase":"WaitingForACK","mode":"PIPET"}
         * from the display strings of the three enums.
         */
        public String toStr() {
            JsonObject resJSON = new JsonObject();
            resJSON.addProperty("stage", mStage.getPipetteStage());
            resJSON.addProperty("phase", mPhase.getPipettePhase());
            resJSON.addProperty("mode", mMode.getPipetteMode());
            return resJSON.toString();
        }
    }

    /**
     * Chunks and writes the packet, then starts a timer that first ticks after 4 s and then every
     * 4 s. Each tick without an ACK rewrites all chunks. The third resend, at about 12 s, ends the
     * timer and reports "ACK_not_received", so a packet is written at most four times.
     */
    @SuppressLint("CheckResult")
    private void sendOperationCmdToPipette(byte[] nusCommandBytes) {
        isAckReceived = false;
        // The error callback is captured now, so a later send cannot redirect the timeout of this
        // packet. The one-shot override is then cleared.
        final CallbackContext errorCallback = mNextCmdErrorCallback != null ? mNextCmdErrorCallback : mCallbackContext;
        mNextCmdErrorCallback = null;
        mCurrentCmdBytes = nusCommandBytes;
        mNusOperationComandChunks = HelperClass.chunkBinaryData(nusCommandBytes);
        mNusOperationComandChunksIdx = 0;

        sendNusDataChunks();
        // Start a timer to send the cmd again every 4s until it is acknowledged
        mStopInterval = true;
        resendCmdCount = 0;
        interval = Observable.interval(4, 4, TimeUnit.SECONDS);

        // takeWhile is checked on each tick, so setting mStopInterval to false completes the timer
        // at its next tick, even if nothing disposes it.
        mDisposable = interval.takeWhile(tick -> {
                    return mStopInterval;
                }).subscribe(tick -> {
                    if (!isAckReceived) {
                        Log.d(TAG, "resending cmd : " + new String(mCurrentCmdBytes, StandardCharsets.UTF_8));
                        // A resend always starts again from the first chunk.
                        mNusOperationComandChunksIdx = 0;
                        sendNusDataChunks();
                        resendCmdCount++;
                        if (resendCmdCount >= CMD_RESEND_MAX_TRY) {
                            mStopInterval = false;
                            mDisposable.dispose();
                            errorCallback.error("ACK_not_received");

                        }
                    } else {
                        // Reached when an ACK arrived but the timer was still running. The timer
                        // ends here without writing again.
                        mStopInterval = false;
                        mDisposable.dispose();
                    }
                }
        );
    }

    /**
     * Writes the chunk at the current index and, when that write succeeds, calls itself for the
     * next one, so chunks go out strictly one after another. Each call subscribes the connection
     * observable again.
     */
    private void sendNusDataChunks() {
        Log.d(TAG, new String(mNusOperationComandChunks.get(mNusOperationComandChunksIdx), StandardCharsets.UTF_8) + ": sending ");
        // CompositeDisposable.remove also disposes the subscription of the previous chunk, so only
        // the latest write subscription stays in the shared container.
        if (mLastWriteDisposable != null) mCompositeDisposable.remove(mLastWriteDisposable);
        Disposable mConnDisposable = mConnectionObservable
                .doOnError(error -> System.out.println("ERROR " + error))
                .flatMapSingle(connection -> {
                    // The index is read when the connection emits, not when the subscription is
                    // made.
                    return connection.writeCharacteristic(BLE_PIPETTE_NUS_TX_UUID,
                            mNusOperationComandChunks.get(mNusOperationComandChunksIdx));
                }).subscribe(
                        written -> {
                            // With 3 chunks, writes go through indexes 0, 1 and 2, and then only
                            // the completion is logged.
                            if (mNusOperationComandChunksIdx < (mNusOperationComandChunks.size() - 1)) {
                                mNusOperationComandChunksIdx++;
                                sendNusDataChunks();
                            } else {
                                Log.d(TAG, ": command send in NUS, ready for another one");
                            }
                        },
                        error -> Log.e(TAG, "  sendNusDataChunks" + error.toString())
                );
        mCompositeDisposable.add(mConnDisposable);
        mLastWriteDisposable = mConnDisposable;

    }


}
