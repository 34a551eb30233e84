/*
 * Builds a custom pipette protocol from Cordova arguments into an ordered list of text commands,
 * each ending in a carriage return, and sends them over BLE one command at a time.
 * downloadProtocol fills the list through the inner Protocol class and sends the first command.
 * Each command is split into 20-byte chunks that sendNusDataChunks writes in order, starting each
 * write when the previous one succeeds. Pipette notifications must reach pipetteRspHdl, which
 * moves on after a reply containing "Ok", resends on any other reply, and finally completes the
 * stored callback. commandList, currentCmdId, tryCount, mCallbackContext and sendingProtocol carry
 * the state across these calls.
 */
package velnotia.api.comm.mobile.plugin.pipettePM2;

import android.util.Log;

import com.polidea.rxandroidble2.RxBleConnection;
import com.ralmevio.velnotia.device.internal.model.PipetmanCommand;

import velnotia.api.comm.mobile.plugin.helper.HelperClass;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomMode {

    private static final String TAG = "CustomMode";
    /**
     * Retry limit for a whole download, not for each command: tryCount is reset only in
     * downloadProtocol, so with 5 the sixth non-Ok reply of one download fails the callback.
     */
    private static final int MAX_TRY = 5;
    /**
     * Characteristic that every command chunk is written to.
     */
    protected UUID BLE_PIPETTE_NUS_TX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private Observable<RxBleConnection> mConnectionObservable;
    private CompositeDisposable mCompositeDisposable;

    /**
     * Chunks of the command being sent; they are replaced, together with the index below, each
     * time a new command starts.
     */
    List<byte[]> mCmdChunks;
    private int mCmdChunksId;
    /**
     * Kept so the previous write subscription can be taken out of the shared CompositeDisposable
     * before the next chunk's write is added.
     */
    private Disposable mLastWriteDisposable;
    /**
     * Index into commandList of the command waiting for the pipette's reply.
     */
    private int currentCmdId;
    private ArrayList<String> commandList;
    private int tryCount = 0;
    /**
     * True from the start of a download that is not skipped until it succeeds or fails; it is
     * public so callers can read it.
     */
    public boolean sendingProtocol = false;

    /**
     * Set by downloadProtocol and completed by pipetteRspHdl, so replies must not reach
     * pipetteRspHdl before a download has started.
     */
    public CallbackContext mCallbackContext;

    /**
     * Both the connection observable and the disposable container come from the caller; every
     * chunk write subscribes to this observable again.
     */
    public CustomMode(Observable<RxBleConnection> connectionObservable,
                      CompositeDisposable compositeDisposable) {
        commandList = new ArrayList<>();
        sendingProtocol = false;
        mConnectionObservable = connectionObservable;
        mCompositeDisposable = compositeDisposable;
    }

    /**
     * Resets the chunk state for the new command and starts at chunk 0: a 45-byte command goes out
     * as 20, 20 and 5 bytes.
     */
    private void sendCmdToPipette(byte[] pCmdBytes) {
        mCmdChunks = HelperClass.chunkBinaryData(pCmdBytes);
        mCmdChunksId = 0;
        sendNusDataChunks();
    }

    /**
     * Send command protocol in bytes by chunks of 20 byte arrays to pipette
     */
    private void sendNusDataChunks() {
        // CompositeDisposable.remove also disposes what it removes, so the container holds at most
        // one write subscription instead of growing by one per chunk.
        if (mLastWriteDisposable != null) mCompositeDisposable.remove(mLastWriteDisposable);
        // The chunk index is read when the connection emits, not when this method is called, so
        // mCmdChunksId must not change between the call and the write.
        Disposable disp = mConnectionObservable
                .doOnError(throwable -> System.out.println("ERROR " + throwable))
                .flatMapSingle(
                        rxBleConnection ->
                                rxBleConnection.writeCharacteristic(BLE_PIPETTE_NUS_TX_UUID, mCmdChunks.get(mCmdChunksId))
                )
                .subscribe(
                        characteristicValue -> {
                            // Each successful write sends the next chunk by calling this method
                            // again, so chunks go out strictly in order. After the last chunk
                            // nothing more is sent until pipetteRspHdl picks the next command.
                            if (mCmdChunksId < mCmdChunks.size() - 1) {
                                mCmdChunksId++;
                                sendNusDataChunks();
                            } else {
                                Log.d(TAG, "command send in NUS, ready for another one");
                            }
                        },
                        throwable ->
                                Log.e(TAG, "  sendNusDataChunks" + throwable.toString())
                );

        // Adding the write to the shared container lets its owner cancel a pending write by
        // clearing it.
        mCompositeDisposable.add(disp);
        mLastWriteDisposable = disp;
    }

    /**
     * All Protocol Defined commands
     */

    private String startCustomCommand(int position, String name, long timestamp) {
        // Header line of the protocol: position 2, name "Mix" and timestamp 1000 give
        // "Tb=2,Mix,1000\r".
        String command = "Tb=" + position + "," + name + "," + timestamp + "\r";
        return command;
    }

    private void getAllProtocols() {
        // Sent at once through sendCmdToPipette, outside the commandList flow and its retry
        // handling.
        String command = PipetmanCommand.ALL_PROTOCOL.getCommand() + "\r";
        Log.d(TAG, "CMD = " + command);
        sendCmdToPipette(command.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Numbers a task line: task text "X" with number 3 becomes "T3=X\r".
     */
    private String customTaskCommand(String task, int taskNumber) {
        String command = "T" + taskNumber + "=" + task + "\r";
        return command;
    }

    /**
     * Closing line of the protocol; it carries no task number.
     */
    private String endCustomCommand() {
        String command = "Te" + "\r";
        return command;
    }

    private String reverseCommand() {
        String command = "R" + "\r";
        return command;
    }

    /**
     * downloadProtocol always passes 0 here, which gives "O0\r".
     */
    private String optimisationCommand(int decimal) {
        String command = "O" + decimal + "\r";
        return command;
    }

    /**
     * Erase request: position 4, name "A" and size 10 give the ERASE_PROTOCOL command text
     * followed by "=4,10,A\r". Size comes before name here, the reverse of the header line's
     * order.
     */
    private void deleteProtocol(int position, String name, int size) {
        String command = PipetmanCommand.ERASE_PROTOCOL.getCommand() + "=" + position + "," + size + "," + name + "\r";
        Log.d(TAG, "CMD = " + command);
        sendCmdToPipette(command.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Handles one pipette notification during a download. Any notification containing "Ok"
     * anywhere counts as accepted and moves on to the next command; any other text resends the
     * current command.
     */
    public void pipetteRspHdl(String notif) {
        Log.d(TAG, "pipette notif  = " + notif);

        if (notif.contains("Ok")) {
            currentCmdId++;
            // With 5 commands, the Ok for index 4 raises currentCmdId to 5, equal to the size,
            // which ends the download with success. Any later Ok raises it past the size and
            // neither branch runs.
            if (currentCmdId < commandList.size()) {
                startSendingCmd(currentCmdId);
            } else if (currentCmdId == commandList.size()) {
                sendingProtocol = false;
                mCallbackContext.success();
            }

        } else {
            // An Ok reply does not reset tryCount, so failed replies add up across all commands of
            // one download.
            tryCount++;
            if (tryCount <= MAX_TRY) {
                startSendingCmd(currentCmdId);
            } else {
                sendingProtocol = false;
                mCallbackContext.error("error");
            }
        }
    }

    /**
     * Sends commandList at pIndex as UTF-8 bytes; an index past the end throws
     * IndexOutOfBoundsException.
     */
    private void startSendingCmd(int pIndex) {
        Log.d(TAG, "current cmd : " + commandList.get(pIndex));
        sendCmdToPipette(commandList.get(pIndex).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Arguments by index: 0 a JSON object holding manufacturerJSON, 1 name, 2 position, 3
     * optimisation flag, 4 pressuringAuto, 5 timestamp, 6 task array, 7 decimal places. If
     * argument 0 is malformed, JSONException is thrown before any field changes.
     */
    public void downloadProtocol(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "downloadProtocol ...");
        JSONObject obj = new JSONObject(args.get(0).toString());
        JSONObject manufacturerJSON = new JSONObject(obj.get("manufacturerJSON").toString());
        String protocolVersion = manufacturerJSON.get("protocol_version").toString();
        // The version is compared as a string; on a match the call succeeds at once and nothing is
        // sent.
        if (protocolVersion.equals("13398")) {
            callbackContext.success();
        } else {
            // Starts a new download: the retry count resets and the callback is kept for
            // pipetteRspHdl to complete.
            tryCount = 0;
            mCallbackContext = callbackContext;
            sendingProtocol = true;

            Protocol protocol = new Protocol();

            protocol.name = args.getString(1);
            protocol.optimisation = args.getBoolean(3);
            protocol.mPosition = args.getInt(2);
            protocol.pressuringAuto = args.getBoolean(4);
            protocol.timestamp = args.getLong(5);
            protocol.tasks = args.getJSONArray(6);
            protocol.decimalPoints = args.getInt(7);


            Log.d(TAG, protocol.toStr());
            // Fills taskDefinition from the task array in order; a task_type it does not match
            // adds no line.
            protocol.getTaskDefinition();


            // Cleared so that commands from an earlier download are not sent again ahead of the
            // new ones.
            commandList.clear();

            commandList.add(startCustomCommand(protocol.mPosition, protocol.name, protocol.timestamp));
            // Task numbers come from commandList.size() - 1 at the moment of adding, so the header
            // is not counted: the reverse line is T0, the optimisation line is T1, and the first
            // protocol task is T2.
            commandList.add(customTaskCommand(reverseCommand(), commandList.size() - 1));
            commandList.add(customTaskCommand(optimisationCommand(0), commandList.size() - 1));

            for (int z = 0; z < protocol.taskDefinition.size(); z++) {
                commandList.add(customTaskCommand(protocol.taskDefinition.get(z), commandList.size() - 1));
            }
            commandList.add(endCustomCommand());


            for (int z = 0; z < commandList.size(); z++) {
                Log.d(TAG, commandList.get(z));
            }

            // Only the first command is sent here; pipetteRspHdl sends each later one when the
            // previous one is accepted.
            if (commandList.size() != 0) {
                currentCmdId = 0;
                startSendingCmd(currentCmdId);
            }

        }
    }

    /**
     * Each constant carries its own name as its string; getTaskDefinition matches the task_type
     * text against string literals rather than these constants.
     */
    public enum Task {
        TaskWait("TaskWait"),
        TaskWaitForUserAction("TaskWaitForUserAction"),
        TaskBeep("TaskBeep"),
        TaskDispense("TaskDispense"),
        TaskDispenseAll("TaskDispenseAll"),
        TaskAspirate("TaskAspirate"),
        TaskPurge("TaskPurge"),
        TaskReverse("TaskReverse"),
        TaskRepetitive("TaskRepetitive"),
        TaskMix("TaskMix"),
        TaskLoopStart("TaskLoopStart"),
        TaskLoopStop("TaskLoopStop");

        private String mTask;

        Task(String task) {
            mTask = task;
        }

        public String getTask() {
            return mTask;
        }
    }

    /**
     * Holds one protocol's settings, filled field by field in downloadProtocol. getTaskDefinition
     * appends to taskDefinition, so calling it twice on the same instance repeats every line.
     */
    public class Protocol {
        private String name;
        private boolean optimisation;
        private int mPosition;
        private boolean pressuringAuto;
        private Long timestamp;
        private JSONArray tasks;
        private ArrayList<String> taskDefinition = new ArrayList<>();
        /**
         * Number of decimal places that formatVolume uses for every volume.
         */
        private int decimalPoints = 0;

        private String formatVolume(Double volume) {
            // BigDecimal.valueOf(double) uses the shortest decimal form before HALF_UP rounding:
            // 1.25 at one decimal gives "1.3", and 0.15 gives "0.2"; 2.0 at zero decimals gives
            // "2".
            BigDecimal bd = BigDecimal.valueOf(volume).setScale(decimalPoints, RoundingMode.HALF_UP);
            return bd.toString();
        }

        /**
         * Builds text for logging only; tasks must already be set or this throws
         * NullPointerException.
         */
        public String toStr() {
            String protocol = "name :" + this.name + ", position = " + this.mPosition;
            protocol += " , pressuringAuto = " + this.pressuringAuto;
            protocol += " , optimisation = " + this.optimisation;
            protocol += ", tasks = " + this.tasks.toString();
            return protocol;
        }

        /**
         * Turns each JSON task, in order, into one pipette line. A lowercase leading letter means
         * auto_execute is not 0, and uppercase means 0. For example, TaskAspirate with volume
         * 10.5, decimalPoints 1, speed_code 3, auto_execute 0 and display_text "Go" gives
         * "AN10.5,3,Go".
         */
        private void getTaskDefinition() throws JSONException {
            for (int z = 0; z < this.tasks.length(); z++) {
                JSONObject task = this.tasks.getJSONObject(z);

                String taskType = task.getString("task_type");
                String taskDef = "";


                // Both aspirate type names produce the same line.
                if (taskType.equals("TaskAspirateNormal") || taskType.equals("TaskAspirate")) {
                    //AN
                    int autoExecute = task.getInt("auto_execute");
                    String volume = formatVolume(task.getDouble("volume"));
                    String displayText = task.getString("display_text");
                    int speedCode = task.getInt("speed_code");
                    if (autoExecute != 0) {
                        taskDef = "aN" + volume + "," + speedCode + "," + displayText;
                    } else {
                        taskDef = "AN" + volume + "," + speedCode + "," + displayText;
                    }
                    // Appending keeps task order; an unknown task adds nothing.
                    taskDefinition.add(taskDef);

                } else if (taskType.equals("TaskDispense")) {
                    //D
                    int autoExecute = task.getInt("auto_execute");
                    String volume = formatVolume(task.getDouble("volume"));
                    String displayText = task.getString("display_text");
                    int speedCode = task.getInt("speed_code");
                    if (autoExecute != 0) {
                        taskDef = "d" + volume + "," + speedCode + "," + displayText;
                    } else {
                        taskDef = "D" + volume + "," + speedCode + "," + displayText;
                    }
                    taskDefinition.add(taskDef);

                } else if (taskType.equals("TaskPurge")) {
                    //P
                    int autoExecute = task.getInt("auto_execute");
                    String volume = formatVolume(task.getDouble("volume"));
                    String displayText = task.getString("display_text");

                    // The line carries the fixed value 1 and speed 6 in place of the volume:
                    // auto_execute 0 with text "Go" gives "P1,6,Go".
                    int speedCode = 6;
                    if (autoExecute != 0) {
                        taskDef = "p" + 1 + "," + speedCode + "," + displayText;
                    } else {
                        taskDef = "P" + 1 + "," + speedCode + "," + displayText;
                    }
                    taskDefinition.add(taskDef);

                } else if (taskType.equals("TaskBeep")) {
                    //B
                    int beep = task.getInt("beep_enable");
                    // beep_enable must be an integer; 1 gives "B1".
                    taskDef = "B" + beep;
                    taskDefinition.add(taskDef);

                } else if (taskType.equals("TaskWait")) {
                    //W
                    String displayText = task.getString("display_text");
                    // duration is read as a string, so a JSON number such as 30 goes into the line
                    // as "W30," followed by the text.
                    String duration = task.getString("duration");
                    taskDef = "W" + duration + "," + displayText;
                    taskDefinition.add(taskDef);

                } else if (taskType.equals("TaskWaitForUserAction")) {
                    //K
                    String action = task.getString("action");
                    String displayText = task.getString("display_text");
                    // Only PRESS_START_BUTTON gives KP; any other action value gives KR.
                    if (action.equals("PRESS_START_BUTTON")) {
                        //P
                        taskDef = "K" + "P" + "," + displayText;
                    } else {
                        //R
                        taskDef = "K" + "R" + "," + displayText;
                    }
                    // Appends, like the other task types.
                    taskDefinition.add(taskDef);

                } else if (taskType.equals("TaskDispenseAll")) {
                    int autoExecute = task.getInt("auto_execute");
                    String volume = formatVolume(task.getDouble("volume"));
                    String displayText = task.getString("display_text");
                    int speedCode = task.getInt("speed_code");

                    //p
                    speedCode = 6;
                    // The speed read from the JSON is replaced by 6 and the line uses the fixed
                    // value 3, so auto_execute 1 with text "Go" gives "p3,6,Go".
                    if (autoExecute != 0) {
                        taskDef = "p" + 3 + "," + speedCode + "," + displayText;
                    } else {
                        taskDef = "P" + 3 + "," + speedCode + "," + displayText;
                    }
                    taskDefinition.add(taskDef);

                } else if (taskType.equals("TaskReverse")) {
                    int autoExecute = task.getInt("auto_execute");
                    String volume = formatVolume(task.getDouble("volume"));
                    String displayText = task.getString("display_text");
                    int aspiration_speed_code = task.getInt("aspirate_speed_code");
                    int dispense_speed_code = task.getInt("dispense_speed_code");
                    if (autoExecute != 0) {
                        // Aspirate speed comes before dispense speed: volume 20 with speeds 2 and
                        // 4 gives "rV20,2,4," then the text when auto_execute is not 0.
                        taskDef = "rV" + volume + "," + aspiration_speed_code + "," + dispense_speed_code + "," + displayText;
                    } else {
                        taskDef = "RV" + volume + "," + aspiration_speed_code + "," + dispense_speed_code + "," + displayText;
                    }
                    taskDefinition.add(taskDef);

                } else if (taskType.equals("TaskRepetitive")) {
                    //RP
                    int autoExecute = task.getInt("auto_execute");
                    String volume = formatVolume(task.getDouble("volume"));
                    String displayText = task.getString("display_text");
                    int aspiration_speed_code = task.getInt("aspirate_speed_code");
                    int dispense_speed_code = task.getInt("dispense_speed_code");
                    int nbOfAliquots = task.getInt("nb_of_aliquots");

                    // Always uppercase RP, with the aliquot count before the two speeds.
                    // auto_execute must still be present in the JSON, because getInt throws if it
                    // is missing.
                    taskDef = "RP" + volume + "," + nbOfAliquots + "," + aspiration_speed_code + "," + dispense_speed_code + "," + displayText;
                    taskDefinition.add(taskDef);


                } else if (taskType.equals("TaskMix")) {
                    int autoExecute = task.getInt("auto_execute");
                    String volume = formatVolume(task.getDouble("volume"));
                    String displayText = task.getString("display_text");
                    int aspiration_speed_code = task.getInt("aspirate_speed_code");
                    int dispense_speed_code = task.getInt("dispense_speed_code");
                    int nbOfCycles = task.getInt("nb_of_cycles");
                    // start_button_mixing must be present in the JSON but does not appear in the
                    // line; the cycle count follows the two speeds.
                    int startBtnMix = task.getInt("start_button_mixing");

                    if (autoExecute != 0) {
                        taskDef = "m" + volume + "," + aspiration_speed_code + "," + dispense_speed_code + "," + nbOfCycles + "," + displayText;
                    } else {
                        taskDef = "M" + volume + "," + aspiration_speed_code + "," + dispense_speed_code + "," + nbOfCycles + "," + displayText;
                    }
                    taskDefinition.add(taskDef);
                } else if (taskType.equals("TaskLoopStart")) {
                    //L
                    int nbIteration = task.getInt("nb_iteration");
                    // Loop start carries its iteration count, for example "L3"; loop stop is the
                    // bare "H".
                    taskDef = "L" + nbIteration;
                    taskDefinition.add(taskDef);

                } else if (taskType.equals("TaskLoopStop")) {
                    //H
                    taskDefinition.add("H");
                }
            }
        }
    }
}
