/*
 * Drives a firmware update of a BLE device over two characteristics: a control point that takes
 * commands and sends back notifications, and a packet point that takes sizes, the init packet and
 * image data. DfuDeviceConnect opens one shared connection and routes every control-point
 * notification to rcvCtrlDfuNotification, so it must run before updateFirmware or
 * sendImageSizeToDFU. DfuStateMachine sends one step per mDfuState value. Steps that need no reply
 * advance themselves in their write callback, while steps that wait for the device are advanced by
 * the notification handler. Progress and connection state reach JavaScript through the stored
 * Cordova callbacks, and close disposes every subscription.
 */
package velnotia.api.comm.mobile.plugin.firmwareUpdate;

import android.annotation.SuppressLint;
import android.util.Log;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.ralmevio.velnotia.device.internal.model.dfu.ble.DFUOperationCode;
import com.ralmevio.velnotia.device.internal.model.dfu.ble.DFUStatus;
import com.ralmevio.velnotia.device.internal.model.dfu.ble.DFUUpdateMode;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.CRCHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.IntegerHelper;

import velnotia.api.comm.mobile.plugin.helper.HelperClass;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.apache.log4j.BasicConfigurator;
import org.json.JSONException;
import org.json.JSONObject;

public class DfuDevice {

    private static final String TAG = "DFUMode";
    // CORDOVA Callbacks
    public CallbackContext mConnectionCallbackContext;
    /**
     * Set by updateFirmware. onConnectionStateChange answers it with success or error when the
     * link drops, depending on how far mDfuState got.
     */
    public CallbackContext mUpdateCallbackContext;
    /**
     * Set by sendImageSizeToDFU. It is answered either by a failed write or by the DFU_NONE branch
     * of rcvCtrlDfuNotification once the device replies.
     */
    public CallbackContext mSetImageSizeCallbackContext;


    private static final UUID BLE_DFU_CTRL_PT_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID BLE_DFU_PKT_PT_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    /**
     * Every connection, write and notification in this class goes through this device.
     */
    public RxBleDevice mRxBleDevice;
    /**
     * The firmware bytes must be assigned by the caller before updateFirmware runs.
     * DfuStateMachine reads its length for the size packet, its CRC for the init packet and its
     * content for the upload blocks.
     */
    public byte[] image;
    /**
     * Filled from image when the upload starts. sendimage walks it by imageIDX, one block per
     * completed write.
     */
    List<byte[]> imageBlocks;
    // SHOULD BE FINAL
    public CompositeDisposable mCompositeDisposable;
    /**
     * Passed to takeUntil in prepareConnectionObservable, so an emission on it ends the shared
     * connection. DfuDeviceConnect replaces it on each call.
     */
    private PublishSubject<Boolean> mDisconnectTriggerSubject;
    /**
     * A shared connection stream. Every write below takes its first emitted connection with
     * firstOrError, so DfuDeviceConnect must have built it before any write.
     */
    private Observable<RxBleConnection> mConnectionObservable;
    /**
     * The update mode chosen for the session. It is sent as the second byte of the start command
     * and selects which of the three size fields receives image.length.
     */
    private DFUUpdateMode mode;
    /**
     * The current step of the update. Write callbacks and rcvCtrlDfuNotification both read and
     * change it, and onConnectionStateChange uses it to decide whether a disconnect counts as
     * success.
     */
    private DfuState mDfuState = DfuState.DFU_INIT;
    /**
     * The opcode whose response the device is expected to send next. rcvCtrlDfuNotification only
     * accepts a 3-byte response whose second byte equals this code.
     */
    private DFUOperationCode m_code;
    /**
     * The index of the block currently being written. It is reset to 0 when an upload starts and
     * advanced only after the previous write succeeds.
     */
    int imageIDX = 0;
    int numberOfPacketsBeforeNotification = 150;

    /**
     * Subscribes to connection-state changes for the whole life of the object. The subscription
     * sits in mCompositeDisposable, so it ends only when close disposes the composite.
     */
    public DfuDevice(RxBleDevice rxBleDevice) {
        this.mRxBleDevice = rxBleDevice;
        mCompositeDisposable = new CompositeDisposable();
        // HOOK ALL CONNECTION STATE CHANGES
        Disposable disposable = mRxBleDevice.observeConnectionStateChanges()
                .doOnError(throwable -> Log.d(TAG, throwable.toString()))
                .subscribe(connectionState -> {
                    // Any JSONException thrown here goes to the error consumer below, which logs
                    // it and ends this state subscription.
                    onConnectionStateChange(connectionState);
                }, throwable -> { // Handle an error here.
                    Log.d(TAG, throwable.getMessage());
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * Sends an OK result with keepCallback set, so the same JavaScript callback can receive later
     * state updates. A null callback is skipped without error.
     */
    private void keepCallback(CallbackContext cb, JSONObject msg) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, msg);
        pluginResult.setKeepCallback(true);
        if (cb != null) {
            cb.sendPluginResult(pluginResult);
        }
    }

    /**
     * With autoConnect false, the connection attempt is made directly rather than waiting for the
     * device to appear. ReplayingShare lets the notification, service-discovery and write
     * subscribers share one connection, and a late subscriber receives the last connection right
     * away instead of opening a new one.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return mRxBleDevice
                .establishConnection(false) // <-- autoConnect flag
                .takeUntil(mDisconnectTriggerSubject)
                .compose(ReplayingShare.instance());
    }

    /**
     * Maps CONNECTED to state 2 and DISCONNECTED to state 0 for JavaScript. Intermediate states
     * are only logged.
     */
    private void onConnectionStateChange(RxBleConnection.RxBleConnectionState connectionState) throws JSONException {
        JSONObject obj = new JSONObject();
        Log.d(TAG, "CONNECTION  STATE " + connectionState);
        if (connectionState.equals(RxBleConnection.RxBleConnectionState.CONNECTED)) {
            obj.put("state", 2);
            keepCallback(mConnectionCallbackContext, obj);
        } else if (connectionState.equals(RxBleConnection.RxBleConnectionState.DISCONNECTED)) {
            obj.put("state", 0);
            keepCallback(mConnectionCallbackContext, obj);
            if (mUpdateCallbackContext != null) {
                // A drop after activate-and-reset is the expected end of an update, so reaching
                // DFU_IMAGE_ACTIVATE or DFU_DONE reports success. A disconnect at any earlier step
                // reports "dfu disconnect".
                if ((mDfuState == DfuState.DFU_DONE) || (mDfuState == DfuState.DFU_IMAGE_ACTIVATE)) {
                    mUpdateCallbackContext.success("ok");
                } else {
                    mUpdateCallbackContext.error("dfu disconnect");
                }
            }

        }
    }

    /**
     * Writes the single activate-and-reset opcode to the control point. It is called after the
     * standalone start and size exchange, whatever status the device returned.
     */
    private void resteDFU() {
        byte[] initDfu = new byte[]{DFUOperationCode.ACTIVATE_AND_RESET.getCode()};
        Log.i(TAG, "sending Activate and Reset request : " + ByteHelper.toHexString(initDfu));
        Disposable disposable = mConnectionObservable
                .firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, initDfu))
                .subscribe(iRetrievedValue -> {
                    System.out.println("DFU RESET OK");
                }, throwable -> {
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * Setting mDfuState to DFU_NONE and m_code to START_DFU before the write matters. The device's
     * reply to this size packet is then handled by the DFU_NONE branch of rcvCtrlDfuNotification
     * and reported to mSetImageSizeCallbackContext.
     */
    private void sendImageSize(byte[] imageSize) {
        Log.i(TAG, "sending imageSize " + ByteHelper.toHexString(imageSize));
        // SET IMAGE SIZE ON SERVICE
        mDfuState = DfuState.DFU_NONE;
        m_code = DFUOperationCode.START_DFU;
        Disposable disposable = mConnectionObservable
                .firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_PKT_PT_UUID, imageSize))
                .subscribe(iRetrievedValue -> {
                    System.out.println("DFU_IMAGE_SIZE_SET  OK");
                }, throwable -> {
                    // Handle an error here.
                    mSetImageSizeCallbackContext.error(String.valueOf(throwable));
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * Argument 1 is a hex string that is decoded to the raw size packet. The start command
     * (START_DFU followed by the APPLICATION mode code) goes to the control point first, and the
     * size packet is written only after that write succeeds.
     */
    public void sendImageSizeToDFU(CordovaArgs args, CallbackContext cb) throws JSONException {
        mSetImageSizeCallbackContext=cb;
        final byte[] imageSize = HelperClass.hexToBytes(args.getString(1));
        mode = DFUUpdateMode.APPLICATION;
        byte[] initDfu = new byte[]{DFUOperationCode.START_DFU.getCode(), mode.getCode()};
        Log.i(TAG, "sending start DFU : " + ByteHelper.toHexString(initDfu));
        System.out.println("sending start DFU : " + ByteHelper.toHexString(initDfu));// start DFU
        Disposable disposable = mConnectionObservable
                .firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, initDfu))
                .subscribe(iRetrievedValue -> {
                    System.out.println("DFU_INIT OK");
                    sendImageSize(imageSize);
                }, throwable -> {
                    // Handle an error here.
                    cb.error(String.valueOf(throwable));
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * A command response is 3 bytes: RESPONSE_CODE, the echoed opcode and a status. For example,
     * with m_code START_DFU, the bytes {RESPONSE_CODE, START_DFU, 0xFF} give forCode(255), because
     * & 0xFF turns the signed byte -1 into 255. Any other shape or opcode leaves status null,
     * which counts as not SUCCESS.
     */
    private void rcvCtrlDfuNotification(byte[] stringIntegerPair) throws IOException {
        Log.d(TAG, "DFU CTRL NOTIFICATION = " + HelperClass.bytesToHex(stringIntegerPair));
        // the status is shared by all state checks below
        DFUStatus status = null;
        // The standalone size exchange started by sendImageSizeToDFU. It reports the status to
        // JavaScript and then sends activate-and-reset in both the success and failure cases.
        if (mDfuState == DfuState.DFU_NONE) {
            if (stringIntegerPair.length == 3 && stringIntegerPair[0] == DFUOperationCode.RESPONSE_CODE.getCode() && stringIntegerPair[1] == m_code.getCode())
                status = DFUStatus.forCode(stringIntegerPair[2] & 0xFF);
            if (status != DFUStatus.SUCCESS) {
                mSetImageSizeCallbackContext.error(String.valueOf(status));
                System.out.println("start DFU failed : status is " + status);
            } else {
                mSetImageSizeCallbackContext.success();
            }
            resteDFU();
        }

        // The reply to the size packet written by the DFU_IMAGE_SIZE_SET step. On success, the
        // update continues with the init-parameters start command.
        if (mDfuState == DfuState.DFU_IMAGE_SIZE_SET) {
            if (stringIntegerPair.length == 3 && stringIntegerPair[0] == DFUOperationCode.RESPONSE_CODE.getCode() && stringIntegerPair[1] == m_code.getCode())
                status = DFUStatus.forCode(stringIntegerPair[2] & 0xFF);

            if (status != DFUStatus.SUCCESS) {
                System.out.println("start DFU failed : status is " + status);
            } else {
                mDfuState = DfuState.DFU_INIT_PKT_START;
                DfuStateMachine();
            }

        }


        // The reply to the init-parameters complete command. On success, the next step requests
        // packet receipt notifications.
        if (mDfuState == DfuState.DFU_INIT_PKT_COMPLETE) {
            if (stringIntegerPair.length == 3 && stringIntegerPair[0] == DFUOperationCode.RESPONSE_CODE.getCode() && stringIntegerPair[1] == m_code.getCode())
                status = DFUStatus.forCode(stringIntegerPair[2] & 0xFF);
            if (status != DFUStatus.SUCCESS) {
                System.out.println("DFU_INIT_PKT_COMPLETE FAILES " + status);
            } else {
                System.out.println("DFU_INIT_PKT_COMPLETE OK  " + status);
                mDfuState = DfuState.DFU_SEND_NB_PKT;
                DfuStateMachine();
            }
        }

        // The reply to the validate request. On success, activate-and-reset is sent, and the later
        // disconnect is then treated as success.
        if (mDfuState == DfuState.DFU_IMAGE_VALIDATE) {
            if (stringIntegerPair.length == 3 && stringIntegerPair[0] == DFUOperationCode.RESPONSE_CODE.getCode() && stringIntegerPair[1] == m_code.getCode())
                status = DFUStatus.forCode(stringIntegerPair[2] & 0xFF);
            if (status != DFUStatus.SUCCESS) {
                System.out.println("DFU_IMAGE_VALIDATE FAILES " + status);
            } else {
                System.out.println("DFU_IMAGE_VALIDATE OK  " + status);
                mDfuState = DfuState.DFU_IMAGE_ACTIVATE;
                DfuStateMachine();

            }
        }

        // During the upload, the device can send both 5-byte receipt notifications and the final
        // 3-byte response. Only the 3-byte response with the RECEIVE_FIRMWARE_IMAGE opcode sets
        // status and moves the update on to validation.
        if (mDfuState == DfuState.DFU_UPLOAD_IMAGE) {
            int receivedPacketsNumber = 0;
            if (stringIntegerPair.length == 5 && stringIntegerPair[0] == DFUOperationCode.PACKET_RECEIPT_NOTIF.getCode()) {
                // Bytes 1 to 4 hold the received-packet count. They are reversed so the byte order
                // matches what IntegerHelper.fromBytes reads, and the count is only logged.
                byte[] nbPkt = Arrays.copyOfRange(stringIntegerPair, 1, 5);
                receivedPacketsNumber = IntegerHelper.fromBytes(ByteHelper.reverse(nbPkt));
                System.out.println("SEND NOITIF OK : " + receivedPacketsNumber);
            }
            if (stringIntegerPair.length == 3 && stringIntegerPair[0] == DFUOperationCode.RESPONSE_CODE.getCode() && stringIntegerPair[1] == m_code.getCode())
                status = DFUStatus.forCode(stringIntegerPair[2] & 0xFF);
            if (status != DFUStatus.SUCCESS) {
                System.out.println("DFU_UPLOAD_IMAGE FAILES " + status);
            } else {
                System.out.println("DFU_UPLOAD_IMAGE OK  " + status);
                mDfuState = DfuState.DFU_IMAGE_VALIDATE;
                DfuStateMachine();

            }
        }
    }

    /**
     * Writes the blocks strictly one after another, since each write is started from the previous
     * write's success callback. For 3 blocks, indices 0, 1 and 2 are written, and after index 2
     * the check 2 < 2 fails and the done message is logged. A failed write ends the chain at that
     * block.
     */
    private void sendimage(final byte[] chunking) {
        // WRITE ONE IMAGE BLOCK, THEN CHAIN THE NEXT ONE
        Disposable disposable = mConnectionObservable
                .firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_PKT_PT_UUID, chunking))
                .subscribe(iRetrievedValue -> {
                    if (imageIDX < imageBlocks.size() - 1) {
                        imageIDX++;
                        sendimage(imageBlocks.get(imageIDX));
                    } else {
                        System.out.println(" send image done : OK");
                    }

                }, throwable -> {
                    // Handle an error here.
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * Layout: type, version and inclusionMask as given, then the device-type count as 2 bytes
     * reversed, each device type, and crc16 last. With one device type, the count field holds 1.
     */
    private static byte[] buildInitPacket(byte[] type, byte[] version, byte[] inclusionMask, List<byte[]> deviceTypes, byte[] crc16) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(type);
        stream.write(version);
        stream.write(inclusionMask);
        stream.write(ByteHelper.reverse(IntegerHelper.toBytes(deviceTypes.size(), 2)));
        for (final byte[] deviceType : deviceTypes)
            stream.write(deviceType);
        stream.write(crc16);
        return stream.toByteArray();
    }

    /**
     * Each call builds a new disconnect subject and connection stream, then starts two subscribers
     * that share that connection. The first discovers services and logs them. The second enables
     * control-point notifications and passes every value to rcvCtrlDfuNotification, which is what
     * drives the waiting steps of the state machine.
     */
    @SuppressLint("CheckResult")
    public void DfuDeviceConnect(CallbackContext cb) {
        System.out.println("DFU connect");
        mConnectionCallbackContext = cb;
        mDisconnectTriggerSubject = null;
        mDisconnectTriggerSubject = PublishSubject.create();
        mConnectionObservable = prepareConnectionObservable();
        Disposable disposable = mConnectionObservable.flatMapSingle(RxBleConnection::discoverServices)
                .doOnError(throwable -> System.out.println("ERROR " + throwable))

                .subscribe(services -> {
                            System.out.println("service " + services.toString());
                        }
                        , throwable -> System.out.println("Throwable " + throwable.getMessage()));

        Disposable disposable1 = mConnectionObservable
                .flatMap(connection -> connection.setupNotification(BLE_DFU_CTRL_PT_UUID))
                .doOnNext(notificationObservable -> {
                    // Notification has been set up
                })
                .doOnError(throwable -> System.out.println("ERROR " + throwable))
                .flatMap(notificationObservable -> notificationObservable)
                .subscribe(bytes -> {
                    rcvCtrlDfuNotification(bytes);
                }, throwable -> {
                    // Handle an error here.
                    System.out.println("Throwable " + throwable.getMessage());
                });
        mCompositeDisposable.add(disposable1);
        mCompositeDisposable.add(disposable);
    }

    /**
     * Builds a 12-byte packet of three 4-byte fields, each reversed after IntegerHelper.toBytes.
     * For an APPLICATION update of a 1000-byte image, the first two fields encode 0 and the third
     * encodes 1000.
     */
    private static byte[] getImageSize(int softDeviceSize, int bootloaderSize, int applicationSize) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(ByteHelper.reverse(IntegerHelper.toBytes(softDeviceSize, 4)));
        stream.write(ByteHelper.reverse(IntegerHelper.toBytes(bootloaderSize, 4)));
        stream.write(ByteHelper.reverse(IntegerHelper.toBytes(applicationSize, 4)));
        return stream.toByteArray();
    }

    /**
     * Starts the full update from DFU_INIT in APPLICATION mode. image and the connection from
     * DfuDeviceConnect must already be in place.
     */
    public void updateFirmware(CordovaArgs args, CallbackContext cb) throws JSONException {
        System.out.println("update firmware ");
        // BasicConfigurator.configure adds a log4j console appender to the root logger. Calling it
        // again on a later update adds another appender.
        BasicConfigurator.configure();
        mUpdateCallbackContext = cb;
        // send command DFU start
        // prepare sending image
        mode = DFUUpdateMode.APPLICATION;
        mDfuState = DfuState.DFU_INIT;
        try {
            DfuStateMachine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flow: DFU_INIT, DFU_IMAGE_SIZE_SET, DFU_INIT_PKT_START, DFU_INIT_PKT_HANDLE,
     * DFU_INIT_PKT_COMPLETE, DFU_SEND_NB_PKT, DFU_INIT_FIRMWARE_UPLOAD, DFU_UPLOAD_IMAGE,
     * DFU_IMAGE_VALIDATE, DFU_IMAGE_ACTIVATE, then DFU_DONE. DFU_IMAGE_SIZE_SET,
     * DFU_INIT_PKT_COMPLETE, DFU_UPLOAD_IMAGE and DFU_IMAGE_VALIDATE leave mDfuState unchanged and
     * wait for rcvCtrlDfuNotification. The other steps set the next state in their write callback.
     */
    public void DfuStateMachine() throws IOException {
        switch (mDfuState) {
            case DFU_INIT:
                // SEND DFU START:
                byte[] initDfu = new byte[]{DFUOperationCode.START_DFU.getCode(), mode.getCode()};
                Log.i(TAG, "sending start DFU : " + ByteHelper.toHexString(initDfu));
                System.out.println("sending start DFU : " + ByteHelper.toHexString(initDfu));// start DFU
                Disposable disposable = mConnectionObservable
                        .firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, initDfu))
                        .subscribe(iRetrievedValue -> {
                            System.out.println("DFU_INIT OK");
                            mDfuState = DfuState.DFU_IMAGE_SIZE_SET;
                            DfuStateMachine();
                        }, throwable -> {
                            // Handle an error here.
                        });
                mCompositeDisposable.add(disposable);
                break;
            case DFU_IMAGE_SIZE_SET:
                // create imagesize packet and send thrrough DFU Packet characteristic
                int softDeviceSize = mode == DFUUpdateMode.SOFT_DEVICE ? image.length : 0;
                int bootloaderSize = mode == DFUUpdateMode.BOOTLOADER ? image.length : 0;
                int applicationSize = mode == DFUUpdateMode.APPLICATION ? image.length : 0;
                try {
                    final byte[] imageSize = getImageSize(softDeviceSize, bootloaderSize, applicationSize);
                    Log.i(TAG, "sending imageSize " + ByteHelper.toHexString(imageSize) + " __>" + HelperClass.bytesToHex(imageSize));
                    // SET IMAGE SIZE ON SERVICE
                    m_code = DFUOperationCode.START_DFU;
                    // WRITE THROUGH PACKET
                    disposable = mConnectionObservable
                            .firstOrError()
                            .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_PKT_PT_UUID, imageSize))
                            .subscribe(iRetrievedValue -> {
                                System.out.println("DFU_IMAGE_SIZE_SET  OK");
                            }, throwable -> {
                                // Handle an error here.
                            });
                    mCompositeDisposable.add(disposable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case DFU_INIT_PKT_START:
                // SEND INIT DFU PARAMS
                byte[] initParams = new byte[]{DFUOperationCode.INIT_DFU_PARAMS.getCode(), 0x00};
                Log.i(TAG, "sending the Initialize DFU Parameters START : " + ByteHelper.toHexString(initParams));
                // WRITE THROUGH CONTROL POINT
                disposable = mConnectionObservable
                        .firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, initParams))
                        .subscribe(iRetrievedValue -> {
                            System.out.println("DFU_INIT_PKT_START  OK");
                            mDfuState = DfuState.DFU_INIT_PKT_HANDLE;
                            DfuStateMachine();

                        }, throwable -> {
                            // Handle an error here.
                        });
                mCompositeDisposable.add(disposable);
                break;
            case DFU_INIT_PKT_HANDLE:
                // BUILD INIT PACKET
                byte[] app_id = ByteHelper.fromString("0xFFFF");
                byte[] appVersion = ByteHelper.fromString("0xFFFF");
                byte[] dfu_version = ByteHelper.fromString("0xFFFFFFFF");
                List<byte[]> reqSoftDevice = Arrays.asList(ByteHelper.fromString("0xFEFF"));
                byte[] imageCRC = ByteHelper.reverse(IntegerHelper.toBytes(CRCHelper.getCRC16CCITT(image), 2));
                try {
                    byte[] bytesInitPacket = buildInitPacket(app_id, appVersion, dfu_version, reqSoftDevice, imageCRC);
                    Log.d(TAG, "init  packet  size = " + bytesInitPacket.length);
                    // SEND INIT PACKET
                    disposable = mConnectionObservable
                            .firstOrError()
                            .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_PKT_PT_UUID, bytesInitPacket))
                            .subscribe(iRetrievedValue -> {
                                System.out.println("DFU_INIT_PKT_HANDLE SEND OK");
                                mDfuState = DfuState.DFU_INIT_PKT_COMPLETE;
                                DfuStateMachine();
                            }, throwable -> {
                                // Handle an error here.
                            });
                    mCompositeDisposable.add(disposable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case DFU_INIT_PKT_COMPLETE:
                // Set before the write, so the response to this complete command can be matched as
                // soon as it arrives.
                m_code = DFUOperationCode.INIT_DFU_PARAMS;
                // SEND INIT DFU PARAMS COMPLETE
                byte[] initParamsComplete = new byte[]{DFUOperationCode.INIT_DFU_PARAMS.getCode(), 0x01};
                Log.i(TAG, "sending the Initialize DFU Parameters COMPLETE : " + ByteHelper.toHexString(initParamsComplete));
                // WRITE THROUGH CONTROL POINT
                disposable = mConnectionObservable
                        .firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, initParamsComplete))
                        .subscribe(iRetrievedValue -> {
                            System.out.println("DFU_INIT_PKT_START  OK");
                        }, throwable -> {
                            // Handle an error here.
                        });
                mCompositeDisposable.add(disposable);
                break;
            case DFU_SEND_NB_PKT:
                // The receipt-notification request opcode followed by the byte 200. No response to
                // it is awaited, and the upload request follows once the write succeeds.
                byte[] nbOfPackets = new byte[]{DFUOperationCode.PACKET_RECEIPT_NOTIF_REQ.getCode(), (byte) 200};
                Log.i(TAG, "sending packet receipt notification request : {}" + ByteHelper.toHexString(nbOfPackets));
                disposable = mConnectionObservable
                        .firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, nbOfPackets))
                        .subscribe(iRetrievedValue -> {
                            System.out.println("DFU_SEND_NB_PKT  OK");
                            mDfuState = DfuState.DFU_INIT_FIRMWARE_UPLOAD;
                            DfuStateMachine();

                        }, throwable -> {
                            // Handle an error here.
                        });
                mCompositeDisposable.add(disposable);
                break;
            case DFU_INIT_FIRMWARE_UPLOAD:
                byte[] initFirmwareUpload = new byte[]{DFUOperationCode.RECEIVE_FIRMWARE_IMAGE.getCode()};
                Log.i(TAG, "sending Receive Firmware Image request : {}" + ByteHelper.toHexString(initFirmwareUpload));
                disposable = mConnectionObservable
                        .firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, initFirmwareUpload))
                        .subscribe(iRetrievedValue -> {
                            System.out.println("DFU_INIT_FIRMWARE_UPLOAD  OK");
                            mDfuState = DfuState.DFU_UPLOAD_IMAGE;
                            DfuStateMachine();
                        }, throwable -> {
                            // Handle an error here.
                        });
                mCompositeDisposable.add(disposable);
                break;
            case DFU_UPLOAD_IMAGE:
                // The device's final upload response echoes RECEIVE_FIRMWARE_IMAGE, and the
                // DFU_UPLOAD_IMAGE branch of the handler matches against it.
                m_code = DFUOperationCode.RECEIVE_FIRMWARE_IMAGE;
                Log.i(TAG, "uploading firmware...");
                System.out.println("uploading firmware...");
                // Block sizes come from HelperClass.chunkBinaryData. The get(0) below needs at
                // least one block, and an empty list throws IndexOutOfBoundsException.
                imageBlocks = HelperClass.chunkBinaryData(image);
                imageIDX = 0;
                sendimage(imageBlocks.get(imageIDX));
                break;
            case DFU_IMAGE_VALIDATE:
                m_code = DFUOperationCode.VALIDATE;
                final byte[] validateReq = new byte[]{DFUOperationCode.VALIDATE.getCode()};
                disposable = mConnectionObservable
                        .firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, validateReq))
                        .subscribe(iRetrievedValue -> {
                            System.out.println("DFU_IMAGE_VALIDATE OK");
                        }, throwable -> {
                            // Handle an error here.
                        });
                mCompositeDisposable.add(disposable);
                break;
            // After this write the device is expected to reset. The resulting disconnect reports
            // success, because the state is DFU_IMAGE_ACTIVATE or already DFU_DONE.
            case DFU_IMAGE_ACTIVATE:
                byte[] initDfuActivate = new byte[]{DFUOperationCode.ACTIVATE_AND_RESET.getCode()};
                Log.i(TAG, "sending Activate and Reset request : " + ByteHelper.toHexString(initDfuActivate));
                disposable = mConnectionObservable
                        .firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, initDfuActivate))
                        .subscribe(iRetrievedValue -> {
                            System.out.println("DFU_IMAGE_ACTIVATE  OK");
                            mDfuState = DfuState.DFU_DONE;
                        }, throwable -> {
                            // Handle an error here.
                        });
                mCompositeDisposable.add(disposable);
                break;
            // Sends the plain RESET opcode instead of activate-and-reset and marks the update
            // DFU_DONE once the write succeeds.
            case DFU_SYS_RESET:
                byte[] initDfuReset = new byte[]{DFUOperationCode.RESET.getCode()};
                Log.i(TAG, "sending Activate and Reset request : " + ByteHelper.toHexString(initDfuReset));
                disposable = mConnectionObservable
                        .firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(BLE_DFU_CTRL_PT_UUID, initDfuReset))
                        .subscribe(iRetrievedValue -> {
                            System.out.println("DFU RESET OK");
                            mDfuState = DfuState.DFU_DONE;
                        }, throwable -> {
                            // Handle an error here.
                        });
                mCompositeDisposable.add(disposable);
                break;
            default:
                break;
        }
    }

    /**
     * Disposing the composite ends the connection-state observer, the notification subscription
     * and the shared connection. A disposed CompositeDisposable disposes anything added to it
     * later at once, so this instance cannot start new writes afterwards.
     */
    public void close(CordovaArgs args, CallbackContext cb) throws JSONException {
        Log.d(TAG, "disconnect DFU...");
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
            mCompositeDisposable.clear();
        }
    }

    /**
     * The switch and the checks go by name, so the declaration order here does not affect the
     * flow. DFU_NONE marks the standalone start-and-size exchange from sendImageSizeToDFU.
     */
    private enum DfuState {
        DFU_INIT,
        DFU_INIT_PKT_HANDLE,
        DFU_IMAGE_SIZE_SET,
        DFU_DATA_PKT_HANDLE,
        DFU_INIT_PKT_START,
        DFU_INIT_PKT_COMPLETE,
        DFU_SEND_NB_PKT,
        DFU_INIT_FIRMWARE_UPLOAD,
        DFU_UPLOAD_IMAGE,
        DFU_IMAGE_VALIDATE,
        DFU_IMAGE_ACTIVATE,
        DFU_SYS_RESET,
        DFU_DONE,
        DFU_NONE
    }
}
