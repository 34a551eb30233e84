/*
 * Bundles one pending pipette request: the Cordova callback that will receive its result, its
 * operation code, the raw command bytes, a readable command name and a count of attempts.
 * Instances are built once through the constructor; afterwards only the attempt count changes,
 * through incrementTry. The nested enum gives each operation an integer code, and to_String
 * flattens an instance into a single text line for logging.
 */
package velnotia.api.comm.mobile.plugin.protocol;

import java.nio.charset.StandardCharsets;

import org.apache.cordova.CallbackContext;

public class PipetteNusOperation
{
    /**
     * Each constant carries an integer code. The codes are not unique: 21, 22, 35, 36 and 37 each
     * belong to more than one constant, so a lookup by number cannot tell those operations apart.
     * Compare constants, not their codes, where the exact operation matters.
     */
    public enum NusOperationCode
    {
        NONE(0),
        GET_PIPETTE_MODEL_TYPE(1),
        GET_FIRMWARE_VERSION(2),
        GET_MAX_VOLUME(3),
        GET_SERIAL_NUMBER(4),
        GET_FULL_IDENTIFIER(5),
        GET_LAST_SERVICE_DATE(6),
        GET_PIPETTING_COUNTER_FOR_ONE_DAY(7),
        GET_PIPETTING_COUNTER_FOR_ONE_MONTH(8),
        GET_PIPETTING_COUNTER_FOR_ONE_YEAR(9),
        SEND_CUSTOM_ASPIRATE(10),
        SEND_CUSTOM_DISPENSE(11),
        SEND_CUSTOM_PURGE(12),
        SEND_CUSTOM_CONNECTED_MODE(13),
        GET_NEXT_SERVICE_DATE(14),
        GET_VOLUME_RANGE(15),
        GET_ACTUATOR_STATE(16),
        SET_LAST_SERVICE_DATE(17),
        GET_SERVICE_INTERVAL_TYPE(18),
        SET_NEXT_SERVICE_DATE(19),
        GET_PIPETTE_MODEL_NAME(20),
        GET_PIPETTING_COUNTER_FOR_PERIOD(21),
        SET_COUNTER_FOR_ONE_DAY(21),
        SET_DATE_TIME(22),
        GET_DATE_TIME(22),
        RESET_ALL_COUNTERS(23),
        CHECK_BOOT(24),
        GET_CURRENT_DATE(25),
        GET_TIME_FROM_LAST_SERVICE(22),
        SEND_CUSTOM_MIX(26),
        CLEAR_SCREEN(27),
        GET_ACTUATOR_POSITION(28),
        GET_NB_CYC_BETWEEN_SERVICES(29),
        SET_NB_CYC_BETWEEN_SERVICES(30),
        GET_NB_DAY_BETWEEN_SERVICES(31),
        SET_NB_DAY_BETWEEN_SERVICES(32),
        RESET_PIPETTE_COUNTERS_OF_ONE_DAY(33),
        RESET_PIPETTE_COUNTERS_OF_ONE_MONTH(34),
        GET_PIPETTE_TOTAL_CYCLES_COUNTERS(35),
        GET_PIPETTE_MOUNTING_DATE (36),
        SET_PIPETTE_MOUNTING_DATE  (37),
        RESET_PIPETTE_TOTAL_CYCLES_COUNTERS(35),
        SEND_MDE_ASPIRATE_REP(36),
        SEND_MDE_DISPENSE_REP(37),
        SEND_MDE_CANCEL(38),
        SEND_MDE_DISCARD(39),
        GET_APP_COUNTERS_FROM_FIRST_PIPETTING(40),
        GET_COUNTERS_FROM_FIRST_PIPETTING(41),
        GET_APP_COUNTERS_BETWEEN_TWO_DATE(42),
        SET_APPLICATION_ID(43),
        GET_TOTAL_COUNTERS_BETWEEN_TWO_DATE(44),
        SEND_CUSTOM_CONNECTED_MODE_INT(55),
        CSTM_ASPIRATE(56),
        CSTM_PURGE(57),
        CSTM_DISPENSE(58),
        CSTM_MIX(59),
        CSTM_ASPIRATE_REP(60),
        CSTM_DISPENSE_REP(61),
        CSTM_DISCARD(62),
        CSTM_CONNECTED_MODE(63),
        CSTM_CANCEL(64),
        SET_SERVICE_INTERVAL_TYPE(65),
        GET_ADJUSTMENT_INDICATOR(66),
        GET_LOCK_CONF_STATUS(67),
        GET_BUTTON_BEEP_STATUS(68),
        SET_MAX_VOLUME(69),
        SET_BUTTON_BEEP_STATUS(70),
        SET_LOCK_CONF_STATUS(71),
        GET_ALL_PIPETTE_PROTOCOLS(72),
        ERASE_PROTOCOL(73),
        SET_PIPETTE_MODEL_NAME(74),
        GET_FREESCALE_FIRMWARE_VERSION(75),
        RUN_MIGRATION(76),
        SET_SERIAL_NUMBER(77);

        private int mOperationCode;

        private NusOperationCode(int operationCode)
        {
            mOperationCode = operationCode;
        }

        public int getOperationCode()
        {
            return mOperationCode;
        }
    }

    private CallbackContext mCallbackContext;
    private NusOperationCode mOperationCode;
    private byte[] mCommand;
    private String mCommandName;
    /**
     * Attempt counter. It starts at 0 and only incrementTry changes it.
     */
    private int mTry;

    public CallbackContext getCallbackContext()
    {
        return mCallbackContext;
    }

    public NusOperationCode getOperationCode()
    {
        return mOperationCode;
    }

    public byte[] getCommand()
    {
        return mCommand;
    }

    public String getCommandName()
    {
        return mCommandName;
    }

    public int getTry()
    {
        return mTry;
    }

    /**
     * Adds one to the attempt count and has no upper limit. Any cap on attempts is up to the
     * caller, which reads the count back through getTry.
     */
    public void incrementTry()
    {
        mTry++;
    }

    public PipetteNusOperation(CallbackContext callbackContext, NusOperationCode operationCode, byte[] command, String CommandName)
    {
        mCallbackContext = callbackContext;
        mOperationCode = operationCode;
        // Keeps the caller's array reference as given, so any later writes to that array also
        // change the command seen here and printed by to_String.
        this.mCommand = command;
        mTry = 0;
        mCommandName = CommandName;
    }

    /**
     * Appends the name, operation, command and attempt fields, each ending in " | ". For example,
     * the name Pip.getSN with GET_SERIAL_NUMBER, the bytes of "abc" and one attempt gives " name
     * =  Pip.getSN | operation = GET_SERIAL_NUMBER  |  commande  = abc |  nbTRY = 1 | ".
     */
    public String to_String()
    {
        String temp = "";

        temp = temp.concat(" name  =  "+ mCommandName + " | ");

        // Only NONE through GET_LAST_SERVICE_DATE have a case here. Any other code matches no
        // case, so its operation field is left out of the string.
        switch (mOperationCode)
        {
            case NONE:
                temp = temp.concat("operation = NONE  | ");
                break;
            case GET_PIPETTE_MODEL_TYPE:
                temp = temp.concat("operation = GET_PIPETTE_MODEL_TYPE  | ");
                break;
            case GET_FIRMWARE_VERSION:
                temp = temp.concat("operation = GET_FIRMWARE_VERSION  | ");
                break;
            case GET_MAX_VOLUME:
                temp = temp.concat("operation = GET_MAX_VOLUME  | ");
                break;
            case GET_SERIAL_NUMBER:
                temp = temp.concat("operation = GET_SERIAL_NUMBER  | ");
                break;
            case GET_FULL_IDENTIFIER:
                temp = temp.concat("operation = GET_FULL_IDENTIFIER  | ");
                break;
            case GET_LAST_SERVICE_DATE:
                temp = temp.concat("operation = GET_LAST_SERVICE_DATE  | ");
                break;
        }

        // Decodes the command bytes as US-ASCII. Any byte above 127 becomes the replacement
        // character, and a null command array throws NullPointerException here.
        temp = temp.concat(" commande  = "+ new String(mCommand, StandardCharsets.US_ASCII) + " | ");

        temp = temp.concat(" nbTRY = "+mTry+" | ");

        return temp;
    }
}
