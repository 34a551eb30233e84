/*
 * Connects an Android Cordova plugin to one Bluetooth LE pipette and passes commands and answers
 * over an RX/TX characteristic pair. The constructor reports connection-state changes.
 * PipettePm2Connect builds a shared connection stream, creates helper objects that all hold one
 * synchronized operation list, turns on RX notifications and starts a one-second timer. Public
 * command methods append PipetteNusOperation entries to that list; each tick writes the newest
 * entry in chunks and resends it until it is answered or has been tried three times. Notifications
 * are buffered up to a newline, parsed with UnifiedProtocol and matched back to a queued entry,
 * whose callback is then resolved. PipettePm2Connect must run before any queueing method, because
 * the list and helpers are created there.
 */
package velnotia.api.comm.mobile.plugin.pipettePM2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.internal.RxBleLog;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.ComponentType;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.FirmwareData;
import com.ralmevio.velnotia.device.internal.tools.helper.FirmwareLoader;

import velnotia.api.comm.mobile.plugin.firmwareUpdate.FreescalUpdate;
import velnotia.api.comm.mobile.plugin.helper.HelperClass;
import velnotia.api.comm.mobile.plugin.protocol.PipetteNusOperation;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.log4j.BasicConfigurator;
import org.json.JSONException;
import org.json.JSONObject;

public class PipettePM2Device {

    /**
     * Read with a plain characteristic read outside the command queue, as getPipetteModel and
     * getManufacturer do with the model and manufacturer constants.
     */
    protected static final UUID BLE_PIPETTE_FIRMWARE_VERSION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    protected static final UUID BLE_PIPETTE_MANUFACTURE_NAME_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    protected static final UUID BLE_PIPETTE_MODEL_UUID = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    /**
     * Not final, so initNusUUIDs can switch the RX/TX pair. The stream lambdas read these fields
     * when the connection emits, so the pair should be chosen before connecting.
     */
    protected UUID BLE_PIPETTE_NUS_RX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    protected UUID BLE_PIPETTE_NUS_TX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final String TAG = "PipettePM2";
    /**
     * Rebuilt on every connection-state change; only its "state" key is filled and sent to
     * mConnectionCallbackContext.
     */
    private JSONObject result;
    public RxBleClient rxBleClient;
    public RxBleDevice mRxBleDevice;
    /**
     * Shared connection stream from prepareConnectionObservable. It is null before the first
     * connect and is set back to null on disconnect and in close.
     */
    public Observable<RxBleConnection> mConnectionObservable;
    public CallbackContext mOperationCallbackContext = null;
    private CallbackContext mActivateBootCallback = null;
    private CallbackContext mActivateNordicBootCallbackContext;
    /**
     * Emitting on this subject ends the connection through takeUntil. A new subject is created on
     * each connect, before the stream that uses it.
     */
    private PublishSubject<Boolean> mDisconnectTriggerSubject;
    /**
     * Chooses how RX notifications and a DISCONNECTED event are handled: bootloader activation and
     * firmware loading divert them from the normal path.
     */
    private PipetteState mConnectedState = PipetteState.STATE_DISCONNECTED;
    /**
     * Index of the next string NusWriteData writes. Callers set it to 0 before starting a write
     * sequence, because NusWriteData advances it itself.
     */
    private int mNusRxDataIdx = 0;
    /**
     * Byte chunks of the queued command being written; mNusOperationComandChunksIdx marks the next
     * chunk to send.
     */
    List<byte[]> mNusOperationComandChunks;
    private String mCurrentOperation;
    /**
     * Collects notification fragments until one contains a newline, so a message split across
     * several notifications is parsed whole.
     */
    private String mReceivedRxDataNotification = "";
    /**
     * The operation most recently sent. It is compared by identity with the tail of the queue to
     * tell a resend from a first send.
     */
    private PipetteNusOperation mCurrentNusOperation = null;
    /**
     * Set true when a queued command is sent and set false when its answer is handled in
     * getDataFromAnswerMessage.
     */
    private boolean mNusOperationFlag = false;
    private int nusOperationTimeout;
    /**
     * Backing list for mPipetteOperationSyncList. Code iterating the synchronized wrapper locks on
     * the wrapper, as synchronizedList requires for iteration.
     */
    protected List<PipetteNusOperation> mPipetteOperationList;
    protected List<PipetteNusOperation> mPipetteOperationSyncList;
    private int mNusOperationComandChunksIdx;
    /**
     * While true, the one-second timer keeps ticking. stopNusCommandTimer sets it false, and it
     * becomes true again only in PipettePm2Connect.
     */
    private boolean mStopInterval = true;
    private Disposable mNusIntervalDisposable;
    private Disposable mLastWriteDisposable;
    private AtomicBoolean stopped = new AtomicBoolean();
    private AtomicBoolean resumed = new AtomicBoolean();
    public PipetteIdentification mPipetteIdentification;
    private PipetteActivityInfo mPipetteActivityInfo;
    public PipetteService mPipetteService;
    public PippettingCounters mPipetteCounters;
    public PipettingMode mPipettingMode;
    public CustomMode mCustomMode;
    private PipetteMode mPipetteMode;
    public CompositeDisposable mCompositeDisposable;
    private FreescalUpdate mFreescalUpdater;
    /**
     * Set by initNusUUIDs. It picks the bootloader command strings in activateBootloader and is
     * passed to FreescalUpdate.
     */
    private boolean mOldDevice = false;
    private boolean mOldDeviceFlag = false;
    private CallbackContext mConnectionCallbackContext;


    public PipettePM2Device(Context context, String macAddress) {
        rxBleClient = RxBleClient.create(context);
        mRxBleDevice = rxBleClient.getBleDevice(macAddress);
        // Sets the BLE library's log level globally, not just for this device.
        RxBleLog.setLogLevel(Log.VERBOSE);
        mCompositeDisposable = new CompositeDisposable();

        // Subscribes at construction so that connects and disconnects are reported. This
        // subscription lives in mCompositeDisposable and is rebuilt when a disconnect disposes
        // that composite.
        Disposable connectionDisposable = mRxBleDevice.observeConnectionStateChanges()
                .doOnError(error -> {
                    Log.d(TAG, "ERRRRRO3 = " + error);
                })
                .subscribe(connectionState -> onConnectionStateChange(connectionState)
                        , throwable -> {
                            Log.e(TAG, "Throwable " + throwable.getMessage());
                        });

        mCompositeDisposable.add(connectionDisposable);
    }

    /**
     * Chooses between the two RX/TX UUID pairs and records the device kind. Both fields are read
     * later, so the call belongs before PipettePm2Connect and before firmware loading.
     */
    public void initNusUUIDs(boolean isFreescale) {
        mOldDevice = isFreescale;
        if (isFreescale) {
            BLE_PIPETTE_NUS_RX_UUID = UUID.fromString("6f400003-b5a3-f393-e0a9-e50e24dcca9f");
            BLE_PIPETTE_NUS_TX_UUID = UUID.fromString("6f400002-b5a3-f393-e0a9-e50e24dcca9f");
        } else {
            BLE_PIPETTE_NUS_RX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
            BLE_PIPETTE_NUS_TX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
        }
    }


    public PipetteIdentification getPipetteIdentification() {
        return mPipetteIdentification;
    }

    public PipetteActivityInfo getPipetteActivityInfo() {
        return mPipetteActivityInfo;
    }

    public void setCurrentOperation(String currentOperation) {
        this.mCurrentOperation = currentOperation;
    }

    /**
     * establishConnection(false) connects directly, without auto-connect. ReplayingShare shares
     * one connection among all subscribers and replays it to late ones, so each queued write
     * reuses it. mDisconnectTriggerSubject must already be set, because takeUntil takes it at this
     * point.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return mRxBleDevice
                .establishConnection(false)
                .takeUntil(mDisconnectTriggerSubject)
                .compose(ReplayingShare.instance());
    }

    /**
     * Subscribes to RX notifications once per connect; every notification after that goes through
     * the routing in the subscriber below.
     */
    private void enableRxcharacteristicNotification() {

        Disposable notificationDisposable = mConnectionObservable
                .flatMap(connection -> connection.setupNotification(BLE_PIPETTE_NUS_RX_UUID))
                .doOnNext(notificationObservable -> {
                })
                .doOnError(error -> {
                    System.out.println("ERROR " + error);

                })
                .flatMap(notificationObservable -> notificationObservable).subscribe(rxCharcartData -> {
                    // Decodes the bytes with the platform default charset, not an explicit one.
                    String rxRspStr = new String(rxCharcartData);
                    Log.d(TAG, "responce : " + rxRspStr + " size = " + rxRspStr.length());
                    // Routing order matters. During firmware loading every response goes to the
                    // updater, and otherwise an active custom-mode exchange takes it before any
                    // boot or protocol check.
                    if (mConnectedState == PipetteState.LOADING_FIRMWARE_S19) {
                        mFreescalUpdater.parseBootLoaderRSP(rxRspStr);
                    } else if (mCustomMode.sendingProtocol) {
                        mCustomMode.pipetteRspHdl(rxRspStr);

                    } else if (rxRspStr.contains("OK,Z3U,2")) {

                        // send response on activate nordic boot bluetooth command
                        if(mActivateNordicBootCallbackContext!=null)
                            mActivateNordicBootCallbackContext.success("OK");


                    } else if (rxRspStr.contains("OK,Z3U")) {
                        // send positive response on activate boot blutootth command
                        if(mActivateBootCallback!=null)
                            mActivateBootCallback.success("OK");


                    } else {

                        // Example: fragments "AB" and then "C\r\n" give one parse of "ABC\r\n"
                        // before the buffer is cleared. Any text after the newline in that same
                        // fragment is parsed with it.
                        mReceivedRxDataNotification += rxRspStr;
                        if (rxRspStr.contains("\n")) {
                            parseNusServiceNotification(mReceivedRxDataNotification);
                            mReceivedRxDataNotification = "";
                        }
                    }

                }, throwable -> {
                    Log.e(TAG, "Throwable " + throwable.getMessage());

                });

        mCompositeDisposable.add(notificationDisposable);

    }

    /**
     * Only CONNECTED and DISCONNECTED are acted on; intermediate states such as connecting produce
     * no report. The state values 2 and 0 are what the JavaScript side receives.
     */
    private void onConnectionStateChange(RxBleConnection.RxBleConnectionState connectionState) throws JSONException {
        result = new JSONObject();
        if ((connectionState.equals(RxBleConnection.RxBleConnectionState.CONNECTED))) {
            result.put("state", 2);
            mConnectedState = PipetteState.STATE_CONNECTED;
            HelperClass.keepCallback(mConnectionCallbackContext, result);


        } else if (connectionState.equals(RxBleConnection.RxBleConnectionState.DISCONNECTED)) {

            // During bootloader activation the pipette is expected to drop the link. The
            // disconnect then resolves the activation callback instead of being reported, and the
            // subscriptions are left in place.
            if (mConnectedState == PipetteState.ACTIVATE_BOOTLOADER) {
                mActivateNordicBootCallbackContext.success();
                mConnectedState = PipetteState.STATE_DISCONNECTED;
            } else {
                Log.d(TAG, "DISCONNECTION ");
                stopNusCommandTimer();
                // Pending operations are dropped without their callbacks being called.
                mPipetteOperationSyncList.clear();
                if (mFreescalUpdater != null)
                    mFreescalUpdater.clearConnection();
                if (mCompositeDisposable != null) {
                    // Disposing mCompositeDisposable also ends the connection-state subscription
                    // made in the constructor, along with the notification and write
                    // subscriptions; a new composite then takes a new connection-state
                    // subscription so a later connect is reported.
                    mCompositeDisposable.dispose();
                    mCompositeDisposable.clear();
                    mCompositeDisposable = new CompositeDisposable();
                    mCompositeDisposable.add(mRxBleDevice.observeConnectionStateChanges()
                            .subscribe(this::onConnectionStateChange,
                                    throwable -> Log.e(TAG, "Throwable " + throwable.getMessage())));
                }
                // Clearing the stream means the next PipettePm2Connect builds a new connection.
                if (mConnectionObservable != null) {
                    mConnectionObservable = null;
                }
                result.put("state", 0);
                HelperClass.keepCallback(mConnectionCallbackContext, result);

            }
        }

    }

    /**
     * Clears the flag and disposes the running interval.
     */
    private void stopNusCommandTimer() {
        mStopInterval = false;
        // The disposable exists only after CheckPipetteNusOperationList has run once, hence the
        // null check.
        if (mNusIntervalDisposable != null) {
            mNusIntervalDisposable.dispose();
        }
    }

    /**
     * Only sets the two atomic flags; it neither restarts the interval nor changes mStopInterval.
     */
    private void resumeNusCommandTime() {
        resumed.set(true);
        stopped.set(false);
    }

    /**
     * Returns true when some queued operation has a command name equal to mCurrentOperation.
     * PipettePm2Connect sets that field to "NONE", so it is not null once connected.
     */
    private boolean checkIfExist() {

        for (PipetteNusOperation pipetteOperation : mPipetteOperationSyncList) {
            if ((mCurrentOperation.equals(pipetteOperation.getCommandName()))) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("CheckResult")
    private void sendOperationCmdToPipette() {
        if (mPipetteOperationSyncList.size() != 0) {
            // The match is by identity. Before the first send, PipettePm2Connect sets
            // mCurrentNusOperation to a placeholder that no queued entry can be, so a fresh entry
            // never counts as a retry.
            if (mCurrentNusOperation == mPipetteOperationSyncList.get(mPipetteOperationSyncList.size() - 1)) {

                // Each tick that finds the same entry still at the tail counts one more try. Once
                // getTry reaches 3, the callback receives an error and the entry is removed
                // without a resend.
                mPipetteOperationSyncList.get(mPipetteOperationSyncList.size() - 1).incrementTry();
                if (mPipetteOperationSyncList.get(mPipetteOperationSyncList.size() - 1).getTry() >= 3) {
                    mCurrentNusOperation.getCallbackContext().error("No response from pipette");
                    synchronized (mPipetteOperationSyncList) {
                        for (Iterator<PipetteNusOperation> pi = mPipetteOperationSyncList.iterator(); pi.hasNext(); ) {
                            PipetteNusOperation msg = pi.next();
                            if ((mCurrentNusOperation == msg)) {
                                pi.remove();
                                break;
                            }
                        }
                    }
                    return;
                }

            }
            // Chunking starts over from index 0 on every send or resend. sendNusDataChunks writes
            // the first chunk and chains the rest.
            mNusOperationComandChunks = HelperClass.chunkBinaryData(mPipetteOperationSyncList.get(mPipetteOperationSyncList.size() - 1).getCommand());
            mNusOperationFlag = true;
            mCurrentNusOperation = mPipetteOperationSyncList.get(mPipetteOperationSyncList.size() - 1);
            Log.d(TAG, "sending :  " + mCurrentNusOperation.getCommandName() + " - " + mCurrentNusOperation.getOperationCode());
            mNusOperationComandChunksIdx = 0;
            sendNusDataChunks();
        }
    }

    @SuppressLint("CheckResult")
    private void CheckPipetteNusOperationList() {

        // takeWhile reads mStopInterval on every tick, and stopNusCommandTimer also disposes
        // this subscription. It is not in mCompositeDisposable, and each connect starts a new one.
        mNusIntervalDisposable = Observable.interval(1, TimeUnit.SECONDS).takeWhile(aLong ->  mStopInterval).subscribe(time -> {
            // Logs every queued entry while holding the list lock, since the timer thread iterates
            // while plugin calls add to the list.
            synchronized (mPipetteOperationSyncList) {
                for (PipetteNusOperation op : mPipetteOperationSyncList
                ) {
                    Log.d(TAG, op.to_String());
                }
            }
            // At most one send or resend happens per tick, so an unanswered command is repeated
            // about once a second until its tries are used up.
            if (mPipetteOperationSyncList.size() != 0) {
                sendOperationCmdToPipette();
            }


        });

    }

    /**
     * Writes chunk mNusOperationComandChunksIdx and, after that write succeeds, calls itself for
     * the next one. Chunks therefore go out strictly in order. Example with three chunks: index 0
     * is written, then 1, then 2, and then the completion log runs.
     */
    private void sendNusDataChunks() {

        // CompositeDisposable.remove also disposes the previous write subscription, so only the
        // latest chained write stays tracked.
        if (mLastWriteDisposable != null) mCompositeDisposable.remove(mLastWriteDisposable);
        Disposable writeDisposable = mConnectionObservable
                .doOnError(error -> {
                    System.out.println("ERROR " + error);

                })
                .flatMapSingle(connection -> connection.writeCharacteristic(BLE_PIPETTE_NUS_TX_UUID, mNusOperationComandChunks.get(mNusOperationComandChunksIdx)))
                .subscribe(val -> {
                    if (mNusOperationComandChunksIdx < mNusOperationComandChunks.size() - 1) {
                        mNusOperationComandChunksIdx++;
                        sendNusDataChunks();
                    } else {
                        Log.d(TAG, "command send in NUS, ready for another one" + mCurrentOperation);
                    }
                }, throwable -> {
                    Log.e(TAG, "  sendNusDataChunks" + throwable.toString());

                });

        mCompositeDisposable.add(writeDisposable);
        mLastWriteDisposable = writeDisposable;

    }


    @SuppressLint("CheckResult")
    public void PipettePm2Connect(CallbackContext callbackContext)  {
        Log.d(TAG, "CONNECT ... ");
        // Stored so that onConnectionStateChange can report later connects and disconnects through
        // keepCallback.
        mConnectionCallbackContext=callbackContext;
        mDisconnectTriggerSubject = null;
        // Must come before prepareConnectionObservable, which passes this subject to takeUntil.
        mDisconnectTriggerSubject = PublishSubject.create();
        mConnectionObservable = prepareConnectionObservable();
        mCurrentOperation = "NONE";
        // Placeholder with null fields, so the first retry check in sendOperationCmdToPipette
        // finds no match.
        mCurrentNusOperation = new PipetteNusOperation(null, null, null, null);
        mPipetteOperationList = new ArrayList<>();
        // The synchronized wrapper is what gets shared. Every helper below receives this same
        // list, so commands they add are sent by this class's timer.
        mPipetteOperationSyncList = Collections.synchronizedList(mPipetteOperationList);
        mPipetteOperationSyncList.clear();
        mStopInterval = true;

        if (mConnectionObservable == null) {
            Log.d(TAG, "mConnectionObservable is  null ");

        }
        mPipetteIdentification = new PipetteIdentification(mConnectionObservable, mPipetteOperationSyncList);
        mPipetteActivityInfo = new PipetteActivityInfo(mPipetteOperationSyncList);
        mPipetteMode = new PipetteMode(mPipetteOperationSyncList);
        mPipetteMode.mConnectionObservable = mConnectionObservable;
        mPipetteService = new PipetteService(mPipetteOperationSyncList);
        mPipetteCounters = new PippettingCounters(mPipetteOperationSyncList);
        mPipettingMode = new PipettingMode(mConnectionObservable, mPipetteOperationSyncList, mCompositeDisposable);
        mCustomMode = new CustomMode(mConnectionObservable,mCompositeDisposable);
        // Notifications are enabled before the timer starts, so the subscriber is in place before
        // the first queued command goes out.
        enableRxcharacteristicNotification();
        CheckPipetteNusOperationList();

    }


    /**
     * Exact matches only: a result such as "[FAILED] 3" is not an error here.
     */
    private boolean checkError(String res) {
        if (res.equals("[FAILED]") || res.equals("Msg error") || res.equals("No response from pipette"))
            return true;
        else
            return false;
    }

    /**
     * result is the payload taken from the message (or an error marker) and msgData is the
     * protocol data. command is the text before the first '['; for example, "ABC[12]" gives "ABC".
     */
    private void getDataFromAnswerMessage(String result, String msgData) {

        PipetteNusOperation.NusOperationCode nusOperationCode = PipetteNusOperation.NusOperationCode.NONE;
        CallbackContext callbackContext = null;
        String command = msgData.split("\\[")[0];

        // Answers to pipetting-mode commands go straight to mPipettingMode and are not looked up
        // in the queue.
        if (msgData.contains(UnifiedProtocol.PipetteCommand.MDE_CUSTOM_ASP.getCommand()) || msgData.contains(UnifiedProtocol.PipetteCommand.MDE_CUSTOM_DISPENSE.getCommand()) || msgData.contains(UnifiedProtocol.PipetteCommand.MDE_CUSTOM_MIX.getCommand())
                || msgData.contains(UnifiedProtocol.PipetteCommand.MDE_ASP_REP.getCommand()) || msgData.contains(UnifiedProtocol.PipetteCommand.MDE_DISP_REP.getCommand())
                || msgData.contains(UnifiedProtocol.PipetteCommand.MDE_DO_DISCARD.getCommand()) || msgData.contains(UnifiedProtocol.PipetteCommand.MDE_CUSTOM_PURGE.getCommand())) {

            mPipettingMode.currentCommandACKHdl(msgData);
            return;
        } else if (msgData.contains(UnifiedProtocol.PipetteCommand.MDE_CANCEL.getCommand())) {
            mPipettingMode.cancelCommandHdl(result);
            return;
        } else if (msgData.contains(UnifiedProtocol.PipetteCommand.MDE_CONNECTION_MODE.getCommand())
                // the answer to a waiting setConnectedMode is matched in the queue below
                && !(mPipetteOperationSyncList.contains(mCurrentNusOperation)
                && mCurrentNusOperation.getOperationCode() == PipetteNusOperation.NusOperationCode.SEND_CUSTOM_CONNECTED_MODE)) {
            mPipettingMode.connectedModeHdl(result);
            mNusOperationFlag = false;
            return;

        } else if (command.contains("BOOT")) {
            command = "Z3U,A";
        }

        // Removes the first queued entry whose command bytes, read as UTF-8, contain command. When
        // msgData is empty, as for a "Msg error" notification, command is empty and the first
        // entry in the list matches.
        synchronized (mPipetteOperationSyncList) {
            for (Iterator<PipetteNusOperation> it = mPipetteOperationSyncList.iterator(); it.hasNext(); ) {
                PipetteNusOperation msg = it.next();
                if (new String(msg.getCommand(), StandardCharsets.UTF_8).contains(command)) {
                    callbackContext = msg.getCallbackContext();
                    nusOperationCode = msg.getOperationCode();
                    it.remove();
                    break;
                }
            }
        }

        Log.d(TAG, "current nus op : " + nusOperationCode);
        switch (nusOperationCode) {
            // No queued entry matched; the answer is only logged and callbackContext stays null.
            case NONE:
                Log.d(TAG, "NO COMMANDE FOUND");
                break;
            case RESET_PIPETTE_COUNTERS_OF_ONE_DAY:
            case RESET_PIPETTE_COUNTERS_OF_ONE_MONTH:
            case RESET_PIPETTE_TOTAL_CYCLES_COUNTERS:
            case SET_DATE_TIME:
            case CHECK_BOOT:
            case RESET_ALL_COUNTERS:
            case SET_SERVICE_INTERVAL_TYPE:
            case SET_NEXT_SERVICE_DATE:
            case SET_LAST_SERVICE_DATE:
            case SEND_CUSTOM_CONNECTED_MODE:
            case SET_NB_CYC_BETWEEN_SERVICES:
            case SET_NB_DAY_BETWEEN_SERVICES:
            case SET_PIPETTE_MOUNTING_DATE:
            case SET_MAX_VOLUME:
            case SET_APPLICATION_ID:
            case SET_PIPETTE_MODEL_NAME:
            case SET_SERIAL_NUMBER:
            case RUN_MIGRATION:
                // Error strings from checkError fail the callback; any other result is passed
                // through unchanged as success.
                if (checkError(result)) {
                    callbackContext.error(result);
                } else {
                    callbackContext.success(result);
                }
                mNusOperationFlag = false;
                break;

            case SET_COUNTER_FOR_ONE_DAY:
                if (checkError(result)) {
                    callbackContext.error(result);
                } else {
                    // This setter answers with a fixed "OK", not the pipette's text.
                    callbackContext.success("OK");
                }
                mNusOperationFlag = false;
                break;

            case GET_DATE_TIME:
            case GET_CURRENT_DATE:
            case GET_ADJUSTMENT_INDICATOR:
                if (checkError(result)) {
                    callbackContext.error(result);
                } else {
                    callbackContext.success(result);
                }
                mNusOperationFlag = false;
                break;
            case GET_VOLUME_RANGE:
            case GET_MAX_VOLUME:
            case GET_SERVICE_INTERVAL_TYPE:
            case GET_NEXT_SERVICE_DATE:
            case GET_LAST_SERVICE_DATE:
            case GET_NB_CYC_BETWEEN_SERVICES:
            case GET_NB_DAY_BETWEEN_SERVICES:
            case GET_TIME_FROM_LAST_SERVICE:
            case GET_PIPETTE_MOUNTING_DATE:
            case GET_SERIAL_NUMBER:
            case GET_PIPETTING_COUNTER_FOR_ONE_DAY:
            case GET_PIPETTING_COUNTER_FOR_ONE_MONTH:
            case GET_PIPETTING_COUNTER_FOR_ONE_YEAR:
            case GET_PIPETTING_COUNTER_FOR_PERIOD:
            case GET_COUNTERS_FROM_FIRST_PIPETTING:
            case GET_PIPETTE_TOTAL_CYCLES_COUNTERS:
            case GET_FULL_IDENTIFIER:
                if (checkError(result)) {
                    callbackContext.error(result);
                } else {
                    callbackContext.success(result);
                }
                mNusOperationFlag = false;
                break;

            case GET_PIPETTE_MODEL_TYPE:
                if (checkError(result)) {
                    callbackContext.error(result);
                } else {
                    // The model kind is the text before the first '-'. Example: "M_P8X-xyz" gives
                    // MULTI_8, which sends 1 to the callback; text containing neither pattern
                    // gives SINGLE (0).
                    String pipetteType = result.split("-")[0];
                    Log.d(TAG, "GET_PIPETTE_MODEL_TYPE : " + pipetteType);
                    if (pipetteType.contains("M_P12X")) {
                        callbackContext.success(PipetteModeltype.MULTI_12.getPipetteModeltype());
                    } else if (pipetteType.contains("M_P8X")) {
                        callbackContext.success(PipetteModeltype.MULTI_8.getPipetteModeltype());
                    } else {
                        callbackContext.success(PipetteModeltype.SINGLE.getPipetteModeltype());
                    }
                }
                mNusOperationFlag = false;
                break;
            case GET_FIRMWARE_VERSION:
                if (checkError(result)) {
                    callbackContext.error(result);
                } else if(result.contains("-")) {
                    Log.d(TAG, "GET_FIRMWARE_VERSION : " + result.split("-")[1]);
                    // Returns the segment between the first and the second '-'. Example: "AB-1.2"
                    // gives "1.2", while "AB-1-2" gives "1".
                    callbackContext.success(result.split("-")[1]);
                }else {
                    Log.d(TAG, "GET_FIRMWARE_VERSION : " + result);
                    callbackContext.success(result);
                }
                mNusOperationFlag = false;
                break;

            case GET_FREESCALE_FIRMWARE_VERSION:
                if (checkError(result)) {
                    callbackContext.error(result);
                } else  if(result.contains("-")) {
                    Log.d(TAG, "GET_FREESCALE_FIRMWARE_VERSION : " + result.split("-")[1]);
                    callbackContext.success(result.split("-")[1]);
                }else {
                    Log.d(TAG, "GET_FREESCALE_FIRMWARE_VERSION : " + result);
                    callbackContext.success(result);
                }
                mNusOperationFlag = false;
                break;
            // These custom and repeat operations go to mPipetteMode only when the result contains
            // "OK". They leave mNusOperationFlag unchanged and use no callbackContext.
            case SEND_CUSTOM_ASPIRATE:
                if (mPipetteMode != null) {
                    if (result.contains("OK")) {
                        mPipetteMode.aspirateDispensHdl();
                    }

                }
                break;
            case SEND_CUSTOM_DISPENSE:
                if (mPipetteMode != null) {
                    if (result.contains("OK")) {
                        mPipetteMode.aspirateDispensHdl();
                    }
                }
                break;
            // mPipetteMode handles the result and reports on its own; mNusOperationFlag is left as
            // it is.
            case SEND_CUSTOM_CONNECTED_MODE_INT:
                mPipetteMode.setConnectionModeHdl(result);
                break;
            case SEND_MDE_ASPIRATE_REP:
                if (mPipetteMode != null) {
                    if (result.contains("OK")) {
                        mPipetteMode.aspirateDispensHdl();
                    }
                }
                break;
            case SEND_MDE_DISPENSE_REP:
                if (mPipetteMode != null) {
                    if (result.contains("OK")) {
                        mPipetteMode.aspirateDispensHdl();
                    }
                }
                break;
            case SEND_MDE_CANCEL:
                mPipetteMode.cancelOpHdl(result);
                mNusOperationFlag = false;
                break;
            case GET_ACTUATOR_STATE:
                if (mPipetteMode != null) {
                    mPipetteMode.actuatorStatehdl(result);
                }
                break;
            case GET_APP_COUNTERS_FROM_FIRST_PIPETTING:
                if (checkError(result)) {
                    callbackContext.error(result);
                } else {
                    // Returns the text between the first and the second ':'. Example: "N:42" gives
                    // "42".
                    callbackContext.success(result.split(":")[1]);
                }
                mNusOperationFlag = false;
                break;
            case GET_APP_COUNTERS_BETWEEN_TWO_DATE:
                if (checkError(result)) {
                    callbackContext.error(result);
                } else {
                    callbackContext.success(result.split(":")[1]);
                }
                mNusOperationFlag = false;
                break;
            case GET_TOTAL_COUNTERS_BETWEEN_TWO_DATE:
                if (checkError(result)) {
                    callbackContext.error(result);
                } else {
                    callbackContext.success(result.split(":")[1]);
                }
                mNusOperationFlag = false;
                break;
        }

    }

    public void parseNusServiceNotification(String rxMsg) throws JSONException {
        Log.d(TAG, "[parseNusServiceNotification] : " + rxMsg + " size = " + rxMsg.length());

        // A message of exactly two characters, such as a bare line ending, is ignored.
        if (rxMsg.length() - 2 == 0) {
            return;
        }
        UnifiedProtocol uProto = new UnifiedProtocol(rxMsg);
        Log.d(TAG, "uProto.getAction() : " + uProto.getAction());
        // The message type decides the path: notifications go to mPipettingMode handlers or mark a
        // queued command as failed, debug messages are only logged, answers are matched to the
        // queue, and legacy data resolves whatever was sent last.
        if (uProto.getAction() == UnifiedProtocol.Action.NOTIFICATION) {
            //Message is a notification type
            Log.d(TAG, "[NOTIFICATION] : " + rxMsg + " event  = " + uProto.getData());
            if (uProto.getData().contains(UnifiedProtocol.pipetteEvenet.END_OF_CONNECTED_COMMAND.getEvent()))
                mPipettingMode.currentCommandEndtHdl(uProto.getData());
            else if (uProto.getData().contains(UnifiedProtocol.pipetteEvenet.START_OF_CONNECTED_COMMAND.getEvent()))
                mPipettingMode.currentCommandStartHdl(uProto.getData());
            else if (uProto.getData().contains("Msg error")) {
                getDataFromAnswerMessage("Msg error", "");
            }
        } else if (uProto.getAction() == UnifiedProtocol.Action.DEBUG) {
            Log.d(TAG, "[DEBUG] : " + rxMsg);
        } else if (uProto.getAction() == UnifiedProtocol.Action.ANSWER) {
            Log.d(TAG, "[ANSWER] : " + rxMsg);
            if (rxMsg.contains("[FAILED]")) {
                getDataFromAnswerMessage("[FAILED]", uProto.getData());
            } else if (rxMsg.contains("[") && rxMsg.contains("]")) {
                // Takes the text between the first '[' and the first ']'. Example: "X[OK]" gives
                // "OK". An answer without brackets is treated as "[FAILED]".
                String data = rxMsg.substring(rxMsg.indexOf("[") + 1, rxMsg.indexOf("]"));
                Log.d(TAG, "[ANSWER] data  : " + data);
                getDataFromAnswerMessage(data, uProto.getData());
            } else {
                getDataFromAnswerMessage("[FAILED]", uProto.getData());
            }

        } else if (uProto.getAction() == UnifiedProtocol.Action.LEGACY) {
            Log.d(TAG, "[LEGACY] data  : " + uProto.getData());

            // Legacy answers carry no command name, so they resolve the operation most recently
            // sent and remove it from the queue by identity.
            if (mCurrentNusOperation != null && mCurrentNusOperation.getCallbackContext() != null) {
                Log.d(TAG, "[LegacyMessageDatahdl]  current nus op : " + mCurrentNusOperation.to_String());
                mCurrentNusOperation.getCallbackContext().success(uProto.getData());
                synchronized (mPipetteOperationSyncList) {
                    for (Iterator<PipetteNusOperation> pi = mPipetteOperationSyncList.iterator(); pi.hasNext(); ) {
                        PipetteNusOperation msg = pi.next();
                        if ((mCurrentNusOperation == msg)) {
                            pi.remove();
                            break;
                        }
                    }
                }
            }
        }

    }


    /**
     * Writes the strings in order, each as UTF-8, starting the next write only after the previous
     * one succeeds. The index is advanced through the shared mNusRxDataIdx. This path bypasses the
     * queue and the retry logic. With a null callbackContext nothing is reported.
     */
    public void NusWriteData(String[] value, CallbackContext callbackContext) throws UnsupportedEncodingException {

        Log.d(TAG, "send data <TX> : " + value[mNusRxDataIdx] + "(" + HelperClass.bytesToHex(value[mNusRxDataIdx].getBytes(StandardCharsets.UTF_8)) + ")");
        mConnectionObservable
                .firstOrError()
                .flatMap(connection -> connection.writeCharacteristic(BLE_PIPETTE_NUS_TX_UUID, value[mNusRxDataIdx].getBytes(StandardCharsets.UTF_8)))
                .subscribe(characteristicValue -> {
                    if (mNusRxDataIdx < value.length - 1) {
                        mNusRxDataIdx++;
                        NusWriteData(value, callbackContext);
                    } else if (callbackContext != null) {
                        callbackContext.success();

                    }

                }, throwable -> {
                    if (callbackContext != null)
                        callbackContext.error("CAN'T WRITE " + value[mNusRxDataIdx]);
                });
    }

    /**
     * Reads the status that mPipetteMode holds, so PipettePm2Connect must have run.
     */
    public void getPipetteStatus(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        System.out.print("get pipette status...");
        callbackContext.success("Pipette status: " + mPipetteMode.mPipetteStatusJsonStr.getPipetteStaus());
    }

    public void Undo(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        System.out.print("Undo...");
        mPipetteMode.undoAction(arg, callbackContext);
    }

    public void getPipetteStatusAndReset(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        System.out.print("get pipette status reset...");
        callbackContext.success("Pipette status and reset: " + mPipetteMode.mJsonStatus);
    }

    /**
     * Reads arguments 1 through 8. Speeds of 0 or empty texts are rejected, but aliquot and the
     * mix values may be 0.
     */
    public void setMultiDispenseMode(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "setMultiDispenseMode....");
        if (!arg.isNull(1) && !arg.isNull(2) && !arg.isNull(3) && !arg.isNull(4)
                && !arg.isNull(5) && !arg.isNull(6)
                && !arg.isNull(7) && !arg.isNull(8)) {

            String volume = arg.optString(1);
            int aliquot = arg.optInt(2);
            int aspirateSpeed = arg.optInt(3);
            int dispenseSpeed = arg.optInt(4);
            String aspirateText = arg.optString(5);
            String dispenseText = arg.optString(6);
            int mix1 = arg.optInt(7);
            int mix2 = arg.optInt(8);
            if (volume.length() == 0 || aspirateSpeed == 0 || dispenseSpeed == 0 || aspirateText.length() == 0 || dispenseText.length() == 0) {
                callbackContext.error("argument missing");
            } else {
                Log.d(TAG, "volume = " + volume);
                Log.d(TAG, "aliquot = " + aliquot);
                Log.d(TAG, "aspirateSpeed = " + aspirateSpeed);
                Log.d(TAG, "dispenseSpeed = " + dispenseSpeed);
                Log.d(TAG, "aspirateText = " + aspirateText);
                Log.d(TAG, "dispenseText = " + dispenseText);
                Log.d(TAG, "mix1 = " + mix1);
                Log.d(TAG, "mix2 = " + mix2);
                mPipetteMode.initMultidispenseMode(volume, aliquot, aspirateSpeed, dispenseSpeed, aspirateText, dispenseText, mix1, mix2);
            }
        }

        // Runs in every case, including when the arguments were missing or rejected.
        mPipetteMode.startMultidispenseMode(callbackContext);
    }

    @SuppressLint("CheckResult")
    public void setPIPETMode(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "setPIPETMode....");
        // Reads arguments 1 through 7, with the same rejection rules as setMultiDispenseMode.
        if (!arg.isNull(1) && !arg.isNull(2) && !arg.isNull(3)
                && !arg.isNull(4) && !arg.isNull(5) && !arg.isNull(6) && !arg.isNull(7)) {

            String volume = arg.optString(1);
            int aspirateSpeed = arg.optInt(2);
            int dispenseSpeed = arg.optInt(3);
            String aspirateText = arg.optString(4);
            String dispenseText = arg.optString(5);
            int mix1 = arg.optInt(6);
            int mix2 = arg.optInt(7);
            if (volume.length() == 0 || aspirateSpeed == 0 || dispenseSpeed == 0 || aspirateText.length() == 0 || dispenseText.length() == 0) {
                callbackContext.error("argument missing");
            } else {
                Log.d(TAG, "volume = " + volume);
                Log.d(TAG, "aspirateSpeed = " + aspirateSpeed);
                Log.d(TAG, "dispenseSpeed = " + dispenseSpeed);
                Log.d(TAG, "aspirateText = " + aspirateText);
                Log.d(TAG, "dispenseText = " + dispenseText);
                Log.d(TAG, "mix1 = " + mix1);
                Log.d(TAG, "mix2 = " + mix2);
                mPipetteMode.initPipetteMode(volume, aspirateSpeed, dispenseSpeed, aspirateText, dispenseText, mix1, mix2);
            }
        }

        mPipetteMode.startPipetteMode(callbackContext);
    }

    /**
     * Only acknowledges the call; the operation queue is left as it is.
     */
    public void resetAPIQueue(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "resetAPIQueue ...");

        callbackContext.success("ok");
    }

    /**
     * Same teardown as an unexpected disconnect, but no state is reported, no new composite is made
     * and mDisconnectTriggerSubject is not emitted; it relies on disposing the subscriptions.
     */
    public void close(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "disconnect ...");
        stopNusCommandTimer();
        mPipetteOperationSyncList.clear();
        if (mFreescalUpdater != null)
            mFreescalUpdater.clearConnection();
        // The composite stays disposed after this call; unlike the disconnect path, no replacement
        // is created here.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
            mCompositeDisposable.clear();
        }
        if (mConnectionObservable != null) {
            mConnectionObservable = null;
        }
    }

    /**
     * Stops the queue timer so queued commands do not interleave with the boot request. The stored
     * callback is resolved when a notification containing "OK,Z3U" arrives.
     */
    public void activateFreescaleBoot(CordovaArgs arg, CallbackContext activateBootCallback) throws JSONException {
        mActivateBootCallback = activateBootCallback;
        stopNusCommandTimer();
        String[] z3u = {"Z3U,1"};
        mNusRxDataIdx = 0;
        try {
            NusWriteData(z3u, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
    }

    public void activateBootloader(CordovaArgs arg, CallbackContext activateBootCallback) throws JSONException {
        // With this state set, the disconnect that follows resolves the callback in
        // onConnectionStateChange rather than being reported.
        mConnectedState = PipetteState.ACTIVATE_BOOTLOADER;
        mActivateNordicBootCallbackContext = activateBootCallback;
        stopNusCommandTimer();


        if (mOldDevice) {
            mOldDeviceFlag = true;
            String[] z3u = new String[1];
            // When argument 1 is 1, the callback is resolved at once and a different command
            // string is sent. Otherwise, success comes later, from an "OK,Z3U,2" notification or
            // from the disconnect.
            if(arg.getInt(1)==1)
            {
                z3u[0] = "Z3U,0\r";
                mActivateNordicBootCallbackContext.success();
            }else {
                z3u[0] = "Z3U,2";
            }

            mNusRxDataIdx = 0;
            try {
                NusWriteData(z3u, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Same choice as above, but with the command strings and line endings used for the
            // other device kind.
            mOldDeviceFlag = false;
            String[] z3u = new String[1];
            if(arg.getInt(1)==1)
            {
                z3u[0]= "Z3U,1\r";
                mActivateNordicBootCallbackContext.success();
            }else {
                z3u[0] = "Z3U,2\n";
            }
            mNusRxDataIdx = 0;
            try {
                NusWriteData(z3u, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }


    public void getPipetteModel(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "getPipetteModel ...");
        // Argument 0 is a JSON string whose "manufacturerJSON" entry is itself a JSON string. A
        // protocol_version of "13398" answers "NONE" without touching the device.
        JSONObject options = new JSONObject(arg.get(0).toString());
        JSONObject json = new JSONObject(options.get("manufacturerJSON").toString());
        if (json.get("protocol_version").toString().equals("13398")) {
            callbackContext.success("NONE");
        } else {
            // Reads the characteristic directly rather than through the queue. keepCallback leaves
            // the callback open for further results.
            Disposable getModelDisposable = mConnectionObservable
                    .flatMapSingle(connection -> connection.readCharacteristic(BLE_PIPETTE_MODEL_UUID))
                    .subscribe(value -> {
                        Log.d(TAG, "MODEL NUMBER = " + new String(value));
                        HelperClass.keepCallback(callbackContext, new String(value));

                    }, throwable -> {
                        Log.e(TAG, " MODEL NUMBER EROOR = " + throwable.toString());
                        callbackContext.error(throwable.toString());

                    });

            mCompositeDisposable.add(getModelDisposable);
        }
    }


    public void getManufacturer(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "getManufacturer ...");
        JSONObject options = new JSONObject(arg.get(0).toString());
        JSONObject json = new JSONObject(options.get("manufacturerJSON").toString());
        if (json.get("protocol_version").toString().equals("13398")) {
            callbackContext.success("NONE");
        } else {

            // Same direct-read pattern as getPipetteModel, for the manufacturer characteristic.
            Disposable getManufacturerDisposable = mConnectionObservable
                    .flatMapSingle(connection -> connection.readCharacteristic(BLE_PIPETTE_MANUFACTURE_NAME_UUID))
                    .subscribe(value -> {
                        Log.d(TAG, "MANIFATURE NAME = " + new String(value));
                        HelperClass.keepCallback(callbackContext, new String(value));

                    }, throwable -> {
                        Log.e(TAG, " MANIFATURE NAME EROOR = " + throwable.toString());
                        callbackContext.error(throwable.toString());

                    });

            mCompositeDisposable.add(getManufacturerDisposable);
        }
    }


    public void setSerialNumber(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        String komnda = arg.getString(1);
        // Sent as two separate writes, the value and then a carriage return, through NusWriteData
        // rather than the queue.
        String[] response = {"C32=" + komnda, "\r"};
        mNusRxDataIdx = 0;
        try {
            NusWriteData(response, callbackContext);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void getCurrentDate(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "getCurrentDate ...");
        JSONObject options = new JSONObject(arg.get(0).toString());
        JSONObject json = new JSONObject(options.get("manufacturerJSON").toString());
        if (json.get("protocol_version").toString().equals("13398")) {
            callbackContext.success("NONE");
        } else {
            UnifiedProtocol p = new UnifiedProtocol();
            String command = p.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.CLK_GET_UNIX_TIME);
            Log.d(TAG, "CMD = " + command);
            // Queued for the timer. getDataFromAnswerMessage resolves it once an answer whose
            // command part appears in these bytes comes back.
            PipetteNusOperation nusOperation = new PipetteNusOperation(callbackContext, PipetteNusOperation.NusOperationCode.GET_CURRENT_DATE, command.getBytes(StandardCharsets.UTF_8), "getCurrentDate");
            mPipetteOperationSyncList.add(nusOperation);
        }
    }

    public void getTimeFromLastService(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "getTimeFromLastService ...");
        JSONObject options = new JSONObject(arg.get(0).toString());
        JSONObject json = new JSONObject(options.get("manufacturerJSON").toString());
        if (json.get("protocol_version").toString().equals("13398")) {
            callbackContext.success("NONE");
        } else {
            UnifiedProtocol p = new UnifiedProtocol();
            String command = p.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.SVC_GET_TIME);
            Log.d(TAG, "CMD = " + command);
            PipetteNusOperation nusOperation = new PipetteNusOperation(callbackContext, PipetteNusOperation.NusOperationCode.GET_TIME_FROM_LAST_SERVICE, command.getBytes(StandardCharsets.UTF_8), "getTimeFromLastService");
            mPipetteOperationSyncList.add(nusOperation);
        }
    }


    public void setDateTime(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        UnifiedProtocol p = new UnifiedProtocol();
        // Argument 1 is passed unchanged as the command parameter.
        String command = p.createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.CLK_SET_UNIX_TIME, arg.getString(1));
        Log.d(TAG, "CMD = " + command);
        PipetteNusOperation nusOperation = new PipetteNusOperation(callbackContext, PipetteNusOperation.NusOperationCode.SET_DATE_TIME, command.getBytes(StandardCharsets.UTF_8), "setDateTime");
        mPipetteOperationSyncList.add(nusOperation);
    }

    public void getDateTime(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        UnifiedProtocol p = new UnifiedProtocol();
        String command = p.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.CLK_GET_UNIX_TIME);
        Log.d(TAG, "CMD = " + command);
        PipetteNusOperation nusOperation = new PipetteNusOperation(callbackContext, PipetteNusOperation.NusOperationCode.GET_DATE_TIME, command.getBytes(StandardCharsets.UTF_8), "getDateTime");
        mPipetteOperationSyncList.add(nusOperation);
    }

    public void setConnectedMode(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        UnifiedProtocol p = new UnifiedProtocol();
        String command = p.createNewPacketWithParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.MDE_CONNECTION_MODE, arg.getString(1));
        Log.d(TAG, "CMD = " + command);
        // Because the queued entry carries SEND_CUSTOM_CONNECTED_MODE, the connection-mode answer
        // is matched to it instead of going to mPipettingMode.
        PipetteNusOperation nusOperation = new PipetteNusOperation(callbackContext, PipetteNusOperation.NusOperationCode.SEND_CUSTOM_CONNECTED_MODE, command.getBytes(StandardCharsets.UTF_8), "setConnectedMode");
        mPipetteOperationSyncList.add(nusOperation);
    }

    public void downloadFirmware(CordovaArgs arg, CallbackContext callbackContext,String path) throws JSONException {
        BasicConfigurator.configure();
        ComponentType component = null;
        // Argument 2 goes to FreescalUpdate. Argument 3 selects a named file, path plus argument
        // 1, instead of searching the directory at path.
        boolean old=arg.getBoolean(2);

        try {
            File freescal=null;
            component = ComponentType.USB;
            if(arg.getBoolean(3)) {
                freescal = new File(path+arg.getString(1));
            }
            else{
                File file= new File(path);
                // Keeps files whose path ends in ".S19". The first one listFiles returns is used,
                // and listFiles gives no ordering.
                File[] fileList=file.listFiles(new FileFilter() {
                    public boolean accept(File f) {
                        return f.getPath().endsWith(".S19");
                    }
                });
                if(fileList==null || fileList.length==0)
                    throw new DeviceAPIException("firmware must be NOT null");
                freescal=fileList[0];
                System.out.println("freescale = "+fileList[0]);
            }

            Log.i(TAG, "loading firmware from file...");
           List<FirmwareData> firmwareDataList = FirmwareLoader.load(component,freescal);
            if (firmwareDataList == null)
                throw new DeviceAPIException("Error while loading the firmware, please check the file");
            // The state changes only after a successful load. From then on, RX notifications go to
            // mFreescalUpdater, which receives the current connection stream and composite.
            mConnectedState=PipetteState.LOADING_FIRMWARE_S19;
            mFreescalUpdater = new FreescalUpdate(old,mOldDevice, firmwareDataList,mConnectionObservable,callbackContext,mCompositeDisposable);
        } catch (DeviceAPIException e ) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

    }
    public void runDataMigration(CordovaArgs arg, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "runDataMigration ...");
        JSONObject options = new JSONObject(arg.get(0).toString());
        JSONObject json = new JSONObject(options.get("manufacturerJSON").toString());
        if (json.get("protocol_version").toString().equals("13398")) {
            callbackContext.success("NONE");
        } else {
            UnifiedProtocol p = new UnifiedProtocol();
            // Same "13398" short-circuit as the other getters; otherwise the migration command is
            // queued and its answer resolved through RUN_MIGRATION.
            String command = p.createNewPacketWithoutParams(UnifiedProtocol.Device.NORDIC, UnifiedProtocol.Action.COMMAND, UnifiedProtocol.PipetteCommand.PIP_M_DATA);
            Log.d(TAG, "CMD = " + command);
            PipetteNusOperation nusOperation = new PipetteNusOperation(callbackContext, PipetteNusOperation.NusOperationCode.RUN_MIGRATION, command.getBytes(StandardCharsets.UTF_8), "runDataMigration");
            mPipetteOperationSyncList.add(nusOperation);
        }
    }


    /**
     * The integer, not the name, is what getDataFromAnswerMessage sends to the callback for a
     * model-type request.
     */
    public enum PipetteModeltype {
        SINGLE(0),
        MULTI_8(1),
        MULTI_12(2);

        private int mModelType;

        PipetteModeltype(int pipetteModelType) {
            this.mModelType = pipetteModelType;
        }

        public int getPipetteModeltype() {
            return mModelType;
        }
    }

    /**
     * Internal state that routes notifications and disconnect handling; it is set by the
     * connection callback, bootloader activation and firmware loading.
     */
    private enum PipetteState {
        STATE_CONNECTED,
        STATE_DISCONNECTED,
        ACTIVATE_BOOTLOADER,
        LOADING_FIRMWARE_S19
    }
}
