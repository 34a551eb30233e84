/*
 * Runs a firmware update on a BLE-connected device as a state machine that steps through the
 * FirmwareUpdateState values. The constructor sets PASS_TO_BOOT_MODE and calls updateStateMachine,
 * which writes that state's text command to the TX characteristic and, for boot activation and
 * erase, starts timed resends. This class does not read the device's replies itself: the caller
 * must pass each bootloader notification to parseBootLoaderRSP. That method buffers the text,
 * looks for the OK token expected in the current state, moves mUpdateState forward and calls
 * updateStateMachine again. Firmware records are sent one per acknowledged PROGRAM step, and the
 * final result or any failure goes to the Cordova CallbackContext.
 */
package velnotia.api.comm.mobile.plugin.firmwareUpdate;

import android.annotation.SuppressLint;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleConnection;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.model.PipetmanCommand;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.FirmwareData;
import com.ralmevio.velnotia.device.internal.tools.helper.FirmwareDataHelper;

import velnotia.api.comm.mobile.plugin.helper.HelperClass;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;

public class FreescalUpdate {

    private static final String TAG = "FreescalUpdate";

    /**
     * Source of the BLE connection; every write takes its first emission through firstOrError, so
     * nothing is sent until a connection is emitted.
     */
    private Observable<RxBleConnection> mConnectionObservable;

    /**
     * Index into mFirmwareDataset of the record being programmed; reset to 0 on entering
     * SEND_NEW_FIRMWARE and advanced once per "OK,Z3P" reply.
     */
    private int mFirmwareDatasetIdx;
    /**
     * Index of the next chunk in chunksS19Line to write; reset to 0 once the "Z3P,1" header write
     * succeeds.
     */
    private int mchunkS19LineIdx;
    /**
     * Chunks of one framed PROGRAM line for the current record, rebuilt by each sendNewFirmwareBin
     * call.
     */
    List<byte[]> chunksS19Line;

    private CompositeDisposable mCompositeDisposable;
    private CallbackContext mCallbackcontext;
    private List<FirmwareData> mFirmwareDataset;

    /**
     * Characteristic that receives every command and data chunk; the constructor chooses its final
     * value from mOldDevice.
     */
    private UUID BLE_PIPETTE_NUS_TX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    private FirmwareUpdateState mUpdateState = FirmwareUpdateState.STAND_BY;

    /**
     * Position in the String[] that NusWriteCMD is writing; callers set it to 0 before each
     * command, and all command sequences, including resends, share this one field.
     */
    private int mNusRxDataIdx = 0;

    /**
     * Collects reply fragments across parseBootLoaderRSP calls until the current state's token is
     * found; cleared on a match or on an error.
     */
    private String mbootLoaderRsp = "";
    /**
     * Selects the TX characteristic UUID in the constructor.
     */
    private boolean mOldDevice = false;
    /**
     * Selects the activation argument, ",0" when true and ",1" when false; set to true after five
     * unanswered ",1" attempts.
     */
    private boolean mOldDeviceFlag = false;
    /**
     * Set to 1 when the erase reply arrives.
     */
    int ERASE_OK = 0;
    /**
     * Send counter for the ",1" activation and erase resends; a value above the loop limit ends
     * that loop's takeWhile.
     */
    int nbtry = 0;
    /**
     * Send counter for the ",0" activation resends.
     */
    int nbtry2 = 0;

    /**
     * Declared in the order the update runs; parseBootLoaderRSP moves from each state to the next.
     */
    public enum FirmwareUpdateState {
        STAND_BY,
        PASS_TO_BOOT_MODE,
        ERASE_FIRMWARE,
        SEND_NEW_FIRMWARE,
        VERIFY_FIRMWARE,
        VALIDATE_RESET
    }

    /**
     * Sends the first activation command during construction, so the connection, callback and
     * disposable container must all be usable before this runs.
     */
    public FreescalUpdate(boolean oldDeviceFlag, boolean oldDevice, List<FirmwareData> firmwareDataset, Observable<RxBleConnection> connectionObservable, CallbackContext callbackContext, CompositeDisposable compositeDisposable) {
        mOldDeviceFlag = oldDeviceFlag;
        mOldDevice = oldDevice;
        if (mOldDevice)
            BLE_PIPETTE_NUS_TX_UUID = UUID.fromString("6f400002-b5a3-f393-e0a9-e50e24dcca9f");
        else
            BLE_PIPETTE_NUS_TX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

        mCompositeDisposable = compositeDisposable;
        mFirmwareDataset = firmwareDataset;
        mConnectionObservable = connectionObservable;
        mCallbackcontext = callbackContext;

        mUpdateState = FirmwareUpdateState.PASS_TO_BOOT_MODE;
        updateStateMachine();
    }

    /**
     * Cancels the resend timers and pending command writes added to the composite; once disposed,
     * RxJava's CompositeDisposable also disposes anything added later straight away.
     */
    public void clearConnection() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
            mCompositeDisposable.clear();
        }
    }

    /**
     * Writes the elements of DataToSend one after another, starting at mNusRxDataIdx; each write
     * begins only after the previous one succeeds, through the recursive call. For example,
     * {"<cmd>,1", "\r"} becomes two writes, the command text and then a lone CR. Success is
     * reported only after the last element; an error reports the element that failed. Internal
     * callers pass a null callback, so their results appear only in the log.
     */
    public void NusWriteCMD(final String[] DataToSend, final CallbackContext callbackContext) throws UnsupportedEncodingException {
        Log.d(TAG, " ch : " + BLE_PIPETTE_NUS_TX_UUID.toString() + " - send data <TX> : " + DataToSend[mNusRxDataIdx] + "(" + HelperClass.bytesToHex(DataToSend[mNusRxDataIdx].getBytes("UTF-8")) + ")");

        Disposable notificationDisposable = mConnectionObservable
                .firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_PIPETTE_NUS_TX_UUID, DataToSend[mNusRxDataIdx].getBytes("UTF-8")))
                .subscribe(bytes -> {
                    // Moving to the next index only inside the success handler keeps the elements
                    // in order on the link.
                    if (mNusRxDataIdx < (DataToSend.length - 1)) {
                        mNusRxDataIdx++;
                        NusWriteCMD(DataToSend, callbackContext);
                    } else {
                        if (mUpdateState == FirmwareUpdateState.PASS_TO_BOOT_MODE)
                            Log.d(TAG, "PASS TO BOOT MODE SEND  <OK>");
                        if (mUpdateState == FirmwareUpdateState.ERASE_FIRMWARE)
                            Log.d(TAG, "ERASE FIRMWARE SEND  <OK>");
                        if (mUpdateState == FirmwareUpdateState.VERIFY_FIRMWARE)
                            Log.d(TAG, "VERIFY FIRMWARE SEND <OK>");
                        if (callbackContext != null)
                            callbackContext.success();
                    }
                }, throwable -> {
                    if (callbackContext != null)
                        callbackContext.error("CAN'T WRITE " + DataToSend[mNusRxDataIdx]);
                });
        // Registered so that clearConnection can cancel a write still in flight.
        mCompositeDisposable.add(notificationDisposable);
    }

    /**
     * The caller passes each notification's text. Fragments are joined, so a token split across
     * notifications still matches: "OK,Z" followed by "3E" gives "OK,Z3E".
     */
    public void parseBootLoaderRSP(String rsp) {
        mbootLoaderRsp = mbootLoaderRsp + rsp;
        Log.d(TAG, "** ** bootloader message = " + mbootLoaderRsp);
        // "ERR" ends the update only after activation and erase; in those two stages the timers
        // keep resending, and a later OK token in the same buffer can still match.
        if (mbootLoaderRsp.contains("ERR") && mUpdateState != FirmwareUpdateState.PASS_TO_BOOT_MODE && mUpdateState != FirmwareUpdateState.ERASE_FIRMWARE) {
            mbootLoaderRsp = "";
            mCallbackcontext.error("Failed");
        } else {
            switch (mUpdateState) {
                case PASS_TO_BOOT_MODE:
                    if (mbootLoaderRsp.contains("OK,Z3U")) {
                        Log.d(TAG, "bootloader message = " + mbootLoaderRsp);
                        mbootLoaderRsp = "";
                        Log.d(TAG, "PASS TO BOOT <OK>");
                        mUpdateState = FirmwareUpdateState.ERASE_FIRMWARE;
                        // blockingSubscribe holds the calling thread for the 12 seconds, so this
                        // call returns only after the erase command has been issued.
                        Observable.timer(12, TimeUnit.SECONDS).blockingSubscribe(aLong -> {
                            updateStateMachine();
                        });
                    }
                    break;
                case ERASE_FIRMWARE:
                    if (mbootLoaderRsp.contains("OK,Z3E")) {
                        Log.d(TAG, "bootloader message = " + mbootLoaderRsp);
                        mbootLoaderRsp = "";
                        ERASE_OK = 1;
                        Log.d(TAG, "ERASE FIRMWARE <OK>");
                        mUpdateState = FirmwareUpdateState.SEND_NEW_FIRMWARE;
                        updateStateMachine();
                    }
                    break;
                case SEND_NEW_FIRMWARE:
                    if (mbootLoaderRsp.contains("OK,Z3P")) {
                        Log.d(TAG, "bootloader message = " + mbootLoaderRsp);
                        Log.d(TAG, "SEND DATA OK <OK>");
                        // Each "OK,Z3P" acknowledges one record. With 3 records, replies move the
                        // index 0→1→2, and the third reply moves to VERIFY_FIRMWARE.
                        if (mFirmwareDatasetIdx < mFirmwareDataset.size() - 1) {
                            mFirmwareDatasetIdx++;
                            sendNewFirmwareBin();
                        } else {
                            if (mUpdateState == FirmwareUpdateState.SEND_NEW_FIRMWARE) {
                                Log.d(TAG, "SEND NEW FIRMWARE  FIN <OK>");
                                mUpdateState = FirmwareUpdateState.VERIFY_FIRMWARE;
                                updateStateMachine();
                            }
                        }
                        mbootLoaderRsp = "";
                    }
                    break;
                case VERIFY_FIRMWARE:
                    // equals, unlike the contains checks above, needs the buffer to hold exactly
                    // this token; any other text collected since the last clear stops the match.
                    if (mbootLoaderRsp.equals("OK,Z3V")) {
                        Log.d(TAG, "bootloader message = " + mbootLoaderRsp);
                        Log.d(TAG, "VERIFY FIRMWARE <OK>");
                        mbootLoaderRsp = "";
                        mUpdateState = FirmwareUpdateState.VALIDATE_RESET;
                        updateStateMachine();
                    }
                    break;
                case VALIDATE_RESET:
                    // A matching reply ends the update by reporting success to the stored
                    // callback.
                    if (mbootLoaderRsp.equals("OK,Z3Q")) {
                        Log.d(TAG, "bootloader message = " + mbootLoaderRsp);
                        Log.d(TAG, "VALIDATE FIRMWARE <OK>");
                        mbootLoaderRsp = "";
                        mCallbackcontext.success("FREESCALE OK");
                    }
                    break;
            }
        }
    }

    @SuppressLint("CheckResult")
    private void updateStateMachine() {
        switch (mUpdateState) {
            case PASS_TO_BOOT_MODE:
                // nbtry2 is reset here, but nbtry is not.
                nbtry2 = 0;
                Log.d(TAG, "PASS TO BOOT");
                if (mOldDeviceFlag) {
                    String[] oldDataToSend = {PipetmanCommand.BSL_ACTIVATION.getCommand() + ",0", "\r"};
                    mNusRxDataIdx = 0;
                    try {
                        NusWriteCMD(oldDataToSend, null);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    nbtry2++;
                    // Counter trace: the first send makes nbtry2 1, and ticks every 500 ms send
                    // attempts 2 to 5; at 5 the error is reported and the next tick fails
                    // takeWhile. Leaving the state sets the counter to 6 so the timer stops.
                    mCompositeDisposable.add(Observable.interval(500, TimeUnit.MILLISECONDS)
                            .takeWhile(aLong -> nbtry2 < 5)
                            .subscribe(aLong -> {
                                if (mUpdateState == FirmwareUpdateState.PASS_TO_BOOT_MODE) {
                                    nbtry2++;
                                    Log.d(TAG, "PASS TO BOOT ( TRY : " + nbtry2 + ")");
                                    mNusRxDataIdx = 0;
                                    try {
                                        NusWriteCMD(oldDataToSend, null);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    if (nbtry2 == 5) {
                                        Log.d(TAG, "PASS TO BOOT FAILED IN TRY : " + nbtry2);
                                        mCallbackcontext.error("Z3U,1 Failed");
                                    }
                                } else
                                    nbtry2 = 6;
                            }));
                } else {
                    String[] DataToSend = {PipetmanCommand.BSL_ACTIVATION.getCommand() + ",1", "\r"};
                    mNusRxDataIdx = 0;
                    try {
                        NusWriteCMD(DataToSend, null);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    nbtry++;
                    // Same 500 ms loop for ",1". At the fifth send it sets nbtry to 6, which ends
                    // this loop, then restarts this state with the ",0" argument through
                    // mOldDeviceFlag.
                    mCompositeDisposable.add(Observable.interval(500, TimeUnit.MILLISECONDS)
                            .takeWhile(aLong -> nbtry < 5)
                            .subscribe(aLong -> {
                                if (mUpdateState == FirmwareUpdateState.PASS_TO_BOOT_MODE) {
                                    nbtry++;
                                    Log.d(TAG, "PASS TO BOOT ( TRY : " + nbtry + ")");
                                    mNusRxDataIdx = 0;
                                    try {
                                        NusWriteCMD(DataToSend, null);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    if (nbtry == 5) {
                                        nbtry = 6;
                                        Log.d(TAG, "PASS TO BOOT FAILED IN TRY : " + nbtry);
                                        mOldDeviceFlag = true;
                                        mUpdateState = FirmwareUpdateState.PASS_TO_BOOT_MODE;
                                        updateStateMachine();
                                    }
                                } else
                                    nbtry = 6;
                            }));
                }
                break;
            case ERASE_FIRMWARE:
                // Erase is resent every 6 seconds: the first send makes nbtry 1, and ticks at 6,
                // 12 and 18 s send attempts 2 to 4. The error is reported at 4, and leaving the
                // state sets nbtry to 5.
                nbtry = 0;
                Log.d(TAG, "ERASE FIRMWARE ( TRY : " + nbtry + ")");
                String[] DataToSend1 = {PipetmanCommand.ERASE.getCommand() + ",1", "\r"};
                mNusRxDataIdx = 0;
                try {
                    NusWriteCMD(DataToSend1, null);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nbtry++;
                mCompositeDisposable.add(Observable.interval(6, TimeUnit.SECONDS)
                        .takeWhile(aLong -> nbtry < 4)
                        .subscribe(aLong -> {
                            if (mUpdateState == FirmwareUpdateState.ERASE_FIRMWARE) {
                                nbtry++;
                                Log.d(TAG, "ERASE FIRMWARE ( TRY : " + nbtry + ")");
                                mNusRxDataIdx = 0;
                                try {
                                    NusWriteCMD(DataToSend1, null);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                if (nbtry == 4)
                                    mCallbackcontext.error("Z3E,1 Failed");
                            } else
                                nbtry = 5;
                        }));
                break;
            case SEND_NEW_FIRMWARE:
                Log.d(TAG, "programming firmware...");
                // Programming always starts again from the first record.
                mFirmwareDatasetIdx = 0;
                sendNewFirmwareBin();
                break;
            // Verify and reset are each sent once with no timer; the next step depends only on the
            // reply reaching parseBootLoaderRSP.
            case VERIFY_FIRMWARE:
                Log.d(TAG, "VERIFY  FIRMWARE");
                String[] DataToSend3 = {PipetmanCommand.VERIFY.getCommand() + ",1", "\r"};
                mNusRxDataIdx = 0;
                try {
                    NusWriteCMD(DataToSend3, null);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case VALIDATE_RESET:
                Log.d(TAG, "VALIDATE AND RESET");
                String[] DataToSend4 = {PipetmanCommand.END.getCommand() + ",1", "\r"};
                mNusRxDataIdx = 0;
                try {
                    NusWriteCMD(DataToSend4, null);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Builds one frame for the current record: the PROGRAM command with ",1,", the escaped record
     * bytes, then "\r". It splits the frame with chunkBinaryData and writes "Z3P,1" by itself
     * before any chunk.
     */
    private void sendNewFirmwareBin() {
        String programCommand = PipetmanCommand.PROGRAM.getCommand() + ",1";

        try {

            byte[] inputBytesFromBinary = FirmwareDataHelper.toBytes(mFirmwareDataset.get(mFirmwareDatasetIdx));

            ByteArrayOutputStream inputBytesToS19 = new ByteArrayOutputStream();
            // getBytes() with no argument uses the platform default charset, unlike the explicit
            // UTF-8 used for command writes.
            inputBytesToS19.write(programCommand.getBytes());
            inputBytesToS19.write(",".getBytes());
            // Escape ESC (0x1b) and CR (0x0d) bytes in the payload
            ByteArrayOutputStream ouputByteStream = new ByteArrayOutputStream();
            // Escaping keeps CR only as the frame terminator. For example, payload 41 0d 1b
            // becomes 41 1b 08 1b 07.
            for (int i = 0; i < inputBytesFromBinary.length; i++) {
                if (inputBytesFromBinary[i] == 27) {
                    ouputByteStream.write(0x1b);
                    ouputByteStream.write(0x07);
                } else if (inputBytesFromBinary[i] == 13) {
                    ouputByteStream.write(0x1b);
                    ouputByteStream.write(0x08);
                } else {
                    ouputByteStream.write(inputBytesFromBinary[i]);
                }
            }
            inputBytesToS19.write(ouputByteStream.toByteArray());
            inputBytesToS19.write("\r".getBytes());
            byte[] data = inputBytesToS19.toByteArray();
            Log.d(TAG, "data : " + HelperClass.bytesToHex(data));
            chunksS19Line = HelperClass.chunkBinaryData(data);
            for (int i = 0; i < chunksS19Line.size(); i++) {
                Log.d(TAG, "chunk <"+i+"> = " + HelperClass.bytesToHex(chunksS19Line.get(i)));
            }

            // This subscription and the chunk writes are not added to mCompositeDisposable.
            mConnectionObservable
                    .firstOrError()
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_PIPETTE_NUS_TX_UUID, "Z3P,1".getBytes("UTF-8")))
                    .subscribe(bytes -> {
                        Log.d(TAG, " start programming firmware ... ");
                        mchunkS19LineIdx = 0;
                        sendS19DataLine();
                    }, throwable -> {
                        mCallbackcontext.error("CAN'T WRITE Z3P,1");
                    });

        } catch (Throwable e) {
            // A failure while building the frame, for example in toBytes, only prints a stack
            // trace; no callback error is sent, and nothing is written for this record.
            try {
                throw new DeviceAPIException(String.format("sending a PROGRAM request failed : reason=(%s)", e.getMessage()));
            } catch (DeviceAPIException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Writes the chunks in order, each one only after the previous write succeeds, and ends the
     * record with FIN once the last chunk is written.
     */
    private void sendS19DataLine() {
        mConnectionObservable
                .firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_PIPETTE_NUS_TX_UUID, chunksS19Line.get(mchunkS19LineIdx)))
                .subscribe(bytes -> {
                    if (mchunkS19LineIdx < chunksS19Line.size() - 1) {
                        mchunkS19LineIdx++;
                        sendS19DataLine();
                    } else {
                        startS19dataLineSendEnd();
                    }
                }, throwable -> {
                    mCallbackcontext.error("CAN'T WRITE chunk " + mchunkS19LineIdx);
                });

    }

    /**
     * Writes FIN after the last chunk; the success handler does nothing, so the move to the next
     * record waits for the "OK,Z3P" reply in parseBootLoaderRSP.
     */
    public void startS19dataLineSendEnd() {
        mConnectionObservable
                .firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_PIPETTE_NUS_TX_UUID, "FIN".getBytes("UTF-8")))
                .subscribe(bytes -> {
                }, throwable -> {
                    mCallbackcontext.error("CAN'T WRITE FIN");
                });

    }

}
