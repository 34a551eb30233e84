package com.ralmevio.velnotia.device.internal.tools.formatter;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.gecp.GECPCode;
import com.ralmevio.velnotia.device.internal.gecp.GECPMessage;
import com.ralmevio.velnotia.device.internal.gecp.GECPMode;
import com.ralmevio.velnotia.device.internal.gecp.GECPType;
import com.ralmevio.velnotia.device.internal.gecp.MessageParameter;

import java.text.MessageFormat;
import java.util.List;

/**
 * <p>
 * <b>GECPMessageFormatter</b> responsible of formatting a GECPMessage to/from a String.
 * </p>
 */
public class GECPMessageFormatter {
    /**
     * Only checks that the string starts with "?[" and contains "]?" after it. The fields inside
     * are not checked.
     */
    private static final MessageFormat FORMAT_VALIDATION = new MessageFormat("?[{0}]?");
    /**
     * Layout: sequence, source, destination, type, mode and code, then the parameter list in
     * parentheses, as "?[seq,src,dst,type,mode,code(params)]?".
     */
    private static final MessageFormat FORMAT = new MessageFormat("?[{0},{1},{2},{3},{4},{5}({6})]?");

    /**
     * convert a {@link GECPMessage} to a String.
     * 
     * @param message the message to convert
     * @return the string representing the message
     */
    public static String toString(final GECPMessage message) {
        // The sequence ID is passed as a String so MessageFormat applies no number grouping. 1234
        // stays "1234" instead of "1,234", which would split on the comma when parsed back.
        return FORMAT.format(new Object[] { String.valueOf(message.getSequenceID()), message.getSourceID(),
                message.getDestinationID(), message.getType(), message.getMode().getValue(),
                message.getCode().getValue(), GECPMessageParameterFormatter.toString(message.getParameters()) });
    }

    /**
     * build a GECPMessage from a String.
     * 
     * @param string the string
     * @return the built GECPMessage
     * @throws DeviceAPIException thrown if an exception occurs
     */
    public static GECPMessage fromString(final String string) throws DeviceAPIException {
        try {
            // Each of the first six fields ends at the next literal comma or "(". The parameter
            // text may therefore hold commas, because it ends at ")]?".
            Object[] values = FORMAT.parse(string);

            int sequenceID = Integer.parseInt(values[0].toString().trim());
            int sourceID = Integer.parseInt(values[1].toString().trim());
            int destinationID = Integer.parseInt(values[2].toString().trim());
            // The type must match a GECPType constant name exactly after trimming, or valueOf
            // throws.
            GECPType type = GECPType.valueOf(values[3].toString().trim());
            GECPMode mode = GECPMode.forValue(values[4].toString().trim());
            GECPCode code = GECPCode.forValue(Integer.parseInt(values[5].toString().trim()));
            List<MessageParameter> messageParameters = GECPMessageParameterFormatter.fromString(values[6].toString()
                    .trim());

            GECPMessage message = new GECPMessage();
            message.setSequenceID(sequenceID);
            message.setSourceID(sourceID);
            message.setDestinationID(destinationID);
            message.setType(type);
            message.setMode(mode);
            message.setCode(code);
            message.setParameters(messageParameters);
            return message;
        } catch (Throwable e) {
            // Any parse, number or lookup failure becomes a DeviceAPIException that quotes the
            // input and the cause message.
            throw new DeviceAPIException(String.format("error parsing '%s' : %s", string, e.getMessage()));
        }
    }

    /**
     * is the GECP message string valid.
     * 
     * @param messageString message represented as a string
     * @return is the message valid
     */
    public static boolean isValid(final String messageString) {
        // Never throws. Null or badly framed input returns false.
        try {
            FORMAT_VALIDATION.parse(messageString);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
