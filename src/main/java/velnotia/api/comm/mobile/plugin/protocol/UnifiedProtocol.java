package velnotia.api.comm.mobile.plugin.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unified Protocol Class, Mobile Message processing for pattern match and specific data
 * retrieve for all kind of messages.
 */
public class UnifiedProtocol {

    /**
     * Joins parameter values; createNewPacketWithParams writes the same character as a literal.
     */
    private static final String UNIFIED_PROTOCOL_PARAM_SEP = ";";
    private static final String UNIFIED_PROTOCOL_PARAM_VAL_SEP = "=";

    /**
     * Matches "##", source (F/N/B/H), ",", destination, ",", action (C/D/T/A), ":" and at least
     * one more character, e.g. "##F,B,A:Pip.getSN[1]". 'L' is not an accepted action here.
     */
    private static final String UNIFIED_PROTOCOL_PATTERN = "#{2}[FNBH],{1}[FNHB],{1}[CDTA]:{1}[\\w\\W]+";
    private static final String UNIFIED_PROTOCOL_HEADER = "##";
    private static final String UNIFIED_PROTOCOL_SEP_STR = ",";
    private static final String UNIFIED_PROTOCOL_DATA_SEP = ":";
    private static final String CR = "\r";

    private String mUprotoMessage;
    private String mUprotoData;
    private Action mUprotoAction;

    private static final String UNIFIED_PROTOCOL_ANSWER_DATA = "\\[{1}[\\w\\W]+\\]{1}";

    private static final String STR_EMPTY = "";


    private List<PipetteNusOperation> mPipetteOperationList = new ArrayList<PipetteNusOperation>();
    /**
     * Both fields refer to the same backing list. Only calls made through the synchronized view
     * are locked.
     */
    private List<PipetteNusOperation> mPipetteOperationSyncList = Collections.synchronizedList(mPipetteOperationList);

    public UnifiedProtocol(){}

    // Message identification byte position into Unified Protocol String.
    private enum ProtoID {

        SRC_ID(2),    // Source Id.
        DST_ID(4),     // Destination Id.
        ACTION_ID(6);  // Action Id

        private int mId;

        // Construtor
        private ProtoID(int b) {
            mId = b;
        }

        // Return position index of this field in a Unified Protocol message.
        public int getID() {
            return mId;
        }
    }

    /**
     * These ids are the characters the protocol pattern accepts in the source and destination
     * positions.
     */
    public enum Device
    {
        HOST('H'),
        FREESCALE('F'),
        NORDIC('N'),
        BLUETOOTH('B');
        private Character mDevice;

        //Constructor
        Device(Character device)
        {
            mDevice = device;
        }

        //Return device Id
        public Character getDEviceId()
        {
            return mDevice;
        }
    }

    /**
     * LEGACY ('L') is outside the protocol pattern, so the constructor detects it before matching
     * the pattern.
     */
    public enum Action {
        COMMAND('C'),
        ANSWER('A'),
        DEBUG('D'),
        NOTIFICATION('T'),
        LEGACY('L');

        private Character mAction;
        // Constructor
        private Action(Character action) {
            mAction = action;
        }

        // Return Message Action specified in Unified Protocol.
        public Character getActionId() {
            return mAction;
        }

    }

    public enum PipetteCommand{
        PIP_M_DATA("Pip.mData"),
        PIP_GET_ID("Pip.getId"),
        CNT_GET_DAY("Cnt.getDay"),
        CNT_SET_DAY("Cnt.setDay"),
        CNT_GET_PERIOD("Cnt.getPeriod"),
        CNT_GET_MON("Cnt.getMon"),
        CNT_GET_ALL("Cnt.getAll"),
        CNT_RESET_ALL("Cnt.resetAll"),
        CNT_RESET_DAY("Cnt.resetDay"),
        CNT_RESET_MONTH("Cnt.resetMon"),
        CNT_GET_TOT_CYCLES("Cnt.getTot"),
        CNT_GET_PIP("Cnt.getPip"),
        CNT_GET_APP("Cnt.getApp"),
        CNT_GET_APP_PERIOD("Cnt.getAppPeriod"),
        CNT_SET_APP_ID("Cnt.setAppId"),
        CNT_PERIOD("Cnt.period"),
        PIP_GET_INIT("Pip.getInit"),
        PIP_SET_INIT("Pip.setInit"),
        CNT_RESET_TOT_CYCLES("Cnt.resetTot"),
        PIP_GET_VOL("Pip.getVol"),
        PIP_SET_VOL("Pip.setVol"),
        PIP_GET_RANGE("Pip.getRng"),
        PIP_GET_SN("Pip.getSN"),
        SVC_GET_NEXT_DATE("Svc.getNextDate"),
        SVC_SET_NEXT_DATE("Svc.setNextDate"),
        SVC_GET_LAST_DATE("Svc.getLastDate"),
        SVC_SET_LAST_DATE("Svc.setLastDate"),
        SVC_GET_TYPE("Svc.getType"),
        SVC_SET_TYPE("Svc.setType"),
        SVC_GET_CYC("Svc.getCyc"),
        SVC_SET_CYC("Svc.setCyc"),
        SVC_GET_DAY("Svc.getDay"),
        SVC_SET_DAY("Svc.setDay"),
        MDE_ASP_REP("Mde.aspREP"),
        MDE_DISP_REP("Mde.disREP"),
        MDE_DO_DISCARD("Mde.doDiscard"),
        MDE_CANCEL("Mde.cancel"),
        MDE_CUSTOM_ASP("Mde.cstmAsp"),
        MDE_CUSTOM_DISPENSE("Mde.cstmDis"),
        MDE_CUSTOM_PURGE("Mde.cstmPurge"),
        MDE_CONNECTION_MODE("Mde.conn"),
        ACT_GET_STS("Act.getSts"),
        ACT_GET_POS("Act.getPos"),
        PIP_SET_NAME("Pip.setName"),
        PIP_SET_SN("Pip.setSN"),
        CLK_SET_UNIX_TIME("Clk.setUnixTime"),
        CLK_GET_UNIX_TIME("Clk.getUnixTime"),
        SVC_GET_TIME("Svc.getTime"),
        MDE_CUSTOM_MIX("Mde.cstmMix"),
        SCR_CLEAR("Scr.clear"),
        ADJ_GET_INDIC("Adj.getIndic"),
        PIP_GET_LOCK("Pip.lock");

        private String mCommand;

        // Constructor
        private PipetteCommand(String cmd){
            mCommand = cmd;
        }

        // Return pipette command
        public String getCommand(){
            return mCommand;
        }

    }

    // Pipette Message Event specified in Unified Protocol Specification.
    public enum pipetteEvenet{
        MESSAGE_ACTUATOR_STOP ("AS"),          // Pipette actuator is in stop state.
        END_OF_CONNECTED_COMMAND ("EC"),      // End of connected mode
        MESSAGE_MENU ("MP"),                   // Pipette event 'Menu'
        MESSAGE_CMD_PRESSED("CP"),             //Pipette button pressed
        MESSAGE_CMD_RELEASED("CR"),             //Pipette button released
        MESSAGE_ROTARY_CLK("R-") ,
        MESSAGE_ROTARY_ANTI_CLK ("R+"),
        MESSAGE_ENTER_BOOT_MODE ("BI"), // Entering Freescale boot mode
        MESSAGE_EXIT_BOOT_MODE ("BO"),  // Exiting Freescale boot mode
        MESSAGE_USB_CABLE_PLUGGED ("PI"), // USB cable is plugged
        MESSAGE_USB_CABLE_UNPLUGGED ("PO"), // USB cable is unplugged
        END_OF_CONNECTED_MIX ("EM") ,           // End of connected mix mode
        START_OF_CONNECTED_COMMAND ("SC");    // Start of connected mode



        private String mEvent ;

        // Constructor
        private pipetteEvenet(String Event){
            mEvent = Event ;

        }
        // Return Pipette event specified in Unified Protocol Specification.
        public String getEvent(){
            return mEvent;
        }

    }

    // Purge code.
    public enum PurgeCode{
        purge_auto(0),  // Purge auto

        purge_without_stop(1),  // Purge without stop

        purge_with_stop(2),  // Purge with stop

        Dispense_all(3);
        private int mCode ;

        // Constructor
        private PurgeCode(int code){
            mCode = code ;
        }
        // Return purge code value.
        public int getPurgeCode(){
            return mCode;
        }
    }

    // Unified Protocol Packet OK Constructor.
    public UnifiedProtocol(String msg)
    {
        mUprotoMessage = msg;

        // Action Decoding...
        if (mUprotoMessage.length() > ProtoID.ACTION_ID.getID() && mUprotoMessage.charAt(ProtoID.ACTION_ID.getID()) == Action.LEGACY.getActionId()) {
            mUprotoAction = Action.LEGACY;
        } else
        if (UProtoCheckMessage()) {
            if (mUprotoMessage.charAt(ProtoID.ACTION_ID.getID()) == Action.NOTIFICATION.getActionId()) {
                mUprotoAction = Action.NOTIFICATION;
            } else
            if (mUprotoMessage.charAt(ProtoID.ACTION_ID.getID()) == Action.DEBUG.getActionId()) {
                mUprotoAction = Action.DEBUG;
            } else
            if (mUprotoMessage.charAt(ProtoID.ACTION_ID.getID()) == Action.ANSWER.getActionId()) {
                mUprotoAction = Action.ANSWER;
            } else
            if (mUprotoMessage.charAt(ProtoID.ACTION_ID.getID()) == Action.COMMAND.getActionId()) {
                mUprotoAction = Action.COMMAND;
            } else
            if (mUprotoMessage.charAt(ProtoID.ACTION_ID.getID()) == Action.LEGACY.getActionId()) {
                mUprotoAction = Action.LEGACY;
            } else {
                mUprotoAction = null;
            }
        }
        else {

            // A message that does not match the pattern leaves the action null, but its data is
            // still extracted below.
            mUprotoAction = null;
            Log.d("UnifiedProtocol", "UnifiedProtocol:mUprotoAction = null");
        }

        // Handle DATA after the first ':' separator; every later ':' inside the data is kept.
        if (mUprotoMessage.split(UNIFIED_PROTOCOL_DATA_SEP).length == 3)
        {
            mUprotoData = mUprotoMessage.split(UNIFIED_PROTOCOL_DATA_SEP)[1] + UNIFIED_PROTOCOL_DATA_SEP + mUprotoMessage.split(UNIFIED_PROTOCOL_DATA_SEP)[2] ;
        } else if (mUprotoMessage.contains(UNIFIED_PROTOCOL_DATA_SEP)) {
            mUprotoData = mUprotoMessage.split(UNIFIED_PROTOCOL_DATA_SEP, 2)[1];
        }
    }

    /**
     * Check message against unified protocole pattern.
     *
     * @return TRUE if message match else FALSE.
     */
    private Boolean UProtoCheckMessage()
    {
        if (mUprotoMessage.matches(UNIFIED_PROTOCOL_PATTERN)) {
            return Boolean.TRUE;
        }else {
            return Boolean.FALSE;
        }
    }

    /**
     * Get Message Action decoded.
     *
     * @return Action enum.
     */
    public Action getAction()
    {
        return mUprotoAction;
    }

    /**
     * Get data field from message.
     *
     * @return String from message.
     */
    public String getData()
    {
        return mUprotoData;
    }

    /**
     * Get message command.
     *
     * @return message command string.
     */
    public String getCmd()
    {
        return mUprotoData.split("\\[")[0];
    }

    /* Get Answer Data field is between square brackets '[val1;val2;val3..]*/
    public String getAnswerData()
    {
        // The match is greedy, from the first '[' to the last ']', and then every bracket inside
        // it is removed. "Cnt.getDay[1;2;3]" gives "1;2;3". "[]" does not match and yields "".
        Pattern pattern = Pattern.compile(UNIFIED_PROTOCOL_ANSWER_DATA);
        Matcher matcher = pattern.matcher(mUprotoData);
        if (matcher.find()) {
            return matcher.group(0).replaceAll("\\]", STR_EMPTY).replaceAll("\\[", STR_EMPTY);
        } else {
            return STR_EMPTY;
        }
    }
    /**
     * Build a new Unified Protocol packet with commande field specified and
     * without params field to transmit to specified destination.
     *
     * @param dst
     *            destination of transmit message <Device> enum.
     *
     * @param action
     *            action field of the message <Action> enum.
     *
     * @param cmd
     *            command to transmit to specified destination <PipetteCommand> enum.
     *
     * @return Unified Protocol packet built.
     */
    public String createNewPacketWithoutParams(Device dst, Action action, PipetteCommand cmd)
    {

        // The source is always BLUETOOTH and the packet ends with a carriage return, e.g.
        // "##B,F,C:Pip.getSN\r".
        return UNIFIED_PROTOCOL_HEADER + Device.BLUETOOTH.getDEviceId() + UNIFIED_PROTOCOL_SEP_STR + dst.getDEviceId() + UNIFIED_PROTOCOL_SEP_STR + action.getActionId() + UNIFIED_PROTOCOL_DATA_SEP + cmd.getCommand() + CR ;

    }

    /**
     * Build a new Unified Protocol packet with commande field specified and
     * with params field to transmit to specified destination.
     *
     * @param dst
     *            destination of transmit message <Device> enum.
     *
     * @param action
     *            action field of the message <Action> enum.
     *
     * @param cmd
     *            command to transmit to specified destination <PipetteCommand> enum.
     *
     * @param params
     *            Packet params, joined with ';'.
     *
     * @return Unified Protocol packet built.
     */
    public String createNewPacketWithParams(Device dst, Action action, PipetteCommand cmd, String... params)
    {

        String packetParams="" ;
        int i ;

        // Every value except the last gets a trailing ';', so "5","10" becomes "5;10". A null
        // value is appended as the text "null".
        for (i=0; i < params.length - 1; i++)
        {
            packetParams += params[i] + UNIFIED_PROTOCOL_PARAM_SEP;
        }
        packetParams = packetParams + params[i];

        // The parameters follow '=' after the command, e.g. "##B,F,C:Pip.setVol=5;10\r".
        return UNIFIED_PROTOCOL_HEADER + Device.BLUETOOTH.getDEviceId() + UNIFIED_PROTOCOL_SEP_STR + dst.getDEviceId() + UNIFIED_PROTOCOL_SEP_STR + action.getActionId() + UNIFIED_PROTOCOL_DATA_SEP + cmd.getCommand() + UNIFIED_PROTOCOL_PARAM_VAL_SEP + packetParams + CR ;
    }
}
