/*
 * Checks the GECP text frame format and the command exchange built on it. The first three tests
 * run frames through GECPMessageFormatter: formatting a command, parsing each reply type with its
 * numeric code, and refusing malformed text. The nested Device stands in for the link: each
 * command written to it is parsed, recorded and answered at once with the next scripted group of
 * frames, through the registered listener. The last three tests drive GECPProtocolImpl.sendCmd
 * against such scripts to check the resend on NAK, the returned parameters, and the failure on
 * error replies.
 */
package com.ralmevio.velnotia.device.internal.gecp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.tools.formatter.GECPMessageFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GECPTest {

    @Test
    public void formatsCommandWithTextAndBinaryParameters() {
        GECPMessage m = new GECPMessage();
        m.setSequenceID(1234);
        m.setType(GECPType.CMD);
        m.setMode(GECPMode.SYN);
        m.getParameters().addAll(Arrays.asList(new StringParameter("R1"), new StringParameter("C32"),
                new DataParameter(new byte[] { 1, 2, 3 })));
        // Frames read ?[sequence,0,0,type,mode,code(parameters)]?; a new command carries code 0,
        // and the byte parameter {1,2,3} is written between [< and >].
        assertEquals("?[1234,0,0,CMD,SYN,0(R1,C32,[<AQID>])]?", GECPMessageFormatter.toString(m));
    }

    @Test
    public void parsesEachReplyType() throws Exception {
        // The number before the parenthesis maps to a GECPCode: here 2 is ACK, 3 a successful
        // completion, 8 an invalid command name and 12 missing start or end tags.
        GECPMessage ack = GECPMessageFormatter.fromString("?[343,0,0,ACK,SYN,2(R1)]?");
        assertEquals(343, ack.getSequenceID());
        assertEquals(GECPType.ACK, ack.getType());
        assertEquals(GECPMode.SYN, ack.getMode());
        assertEquals(GECPCode.ACK, ack.getCode());

        GECPMessage rsp = GECPMessageFormatter.fromString("?[343,0,0,RSP,SYN,3(R1,M200-V1.02)]?");
        assertEquals(GECPCode.COMMAND_COMPLETED_SUCCESSFULLY, rsp.getCode());
        // Parameter 0 echoes the command, R1, so the reply data starts at index 1.
        assertEquals("M200-V1.02", rsp.getParameters().get(1).getData());

        GECPMessage err = GECPMessageFormatter.fromString("?[12,0,0,ERR,0,8(R99)]?");
        assertEquals(GECPType.ERR, err.getType());
        // A mode field of 0 parses as GECPMode.DEFAULT rather than failing.
        assertEquals(GECPMode.DEFAULT, err.getMode());
        assertEquals(GECPCode.INVALID_COMMAND_NAME, err.getCode());

        GECPMessage nak = GECPMessageFormatter.fromString("?[0,0,0,NAK,0,12(NAK)]?");
        assertEquals(GECPType.NAK, nak.getType());
        assertEquals(GECPCode.INVALID_OR_MISSING_MESSAGE_START_OR_END_TAGS, nak.getCode());

        MessageParameter bin = GECPMessageFormatter.fromString("?[5,0,0,RSP,SYN,3(R70,[<AQID>])]?").getParameters().get(1);
        assertEquals(ParameterType.DATA, bin.getType());
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) bin.getData());
    }

    @Test
    public void rejectsMalformedMessages() {
        assertTrue(GECPMessageFormatter.isValid("?[1,0,0,RSP,0,3(a)]?"));
        // isValid checks the ?[ ... ]? framing, so the same body without the question marks is
        // refused.
        assertFalse(GECPMessageFormatter.isValid("[1,0,0,RSP,0,3(a)]"));
        // Each of these is framed correctly yet fails to parse: a non-numeric sequence, an unknown
        // type, too few fields. Any exception other than DeviceAPIException escapes and fails the
        // test.
        for (String s : new String[] { "?[x,0,0,RSP,0,3(a)]?", "?[1,0,0,FOO,0,3(a)]?", "?[1,0,0,RSP]?" }) {
            try {
                GECPMessageFormatter.fromString(s);
                fail(s);
            } catch (DeviceAPIException expected) {
            }
        }
    }

    /** A device on the other end of the link, answering each command with the given frames. */
    private static class Device implements GECPConnection {
        /**
         * writeData dereferences this, so a command written before a listener is registered would
         * throw NullPointerException.
         */
        private GECPDataListener listener;
        /**
         * Canonical text of every CMD frame received, formatted again after trimming, so
         * whitespace around the written bytes does not affect comparisons.
         */
        private final List<String> commands = new ArrayList<String>();
        /**
         * One entry per expected command, consumed in order; a command beyond the last entry makes
         * remove(0) throw IndexOutOfBoundsException.
         */
        private final List<String[]> script;

        Device(String[]... script) {
            this.script = new ArrayList<String[]>(Arrays.asList(script));
        }

        @Override
        public void setGECPDataListener(GECPDataListener dataListener) {
            this.listener = dataListener;
        }

        @Override
        public void writeData(byte[] data) throws DeviceAPIException {
            GECPMessage m = GECPMessageFormatter.fromString(new String(data).trim());
            // Frames other than CMD get no scripted answer and are not recorded.
            if (m.getType() != GECPType.CMD) {
                return;
            }
            commands.add(GECPMessageFormatter.toString(m));
            StringBuilder reply = new StringBuilder();
            for (String frame : script.remove(0)) {
                // SEQ becomes the sequence id of the command just received, so each reply matches
                // the request it answers; frames are separated by CRLF.
                reply.append(frame.replace("SEQ", String.valueOf(m.getSequenceID()))).append("\r\n");
            }
            // All frames of the group arrive in one callback, synchronously, before writeData
            // returns.
            listener.onReceivedData(reply.toString().getBytes());
        }
    }

    @Test
    public void commandIsAcknowledgedThenAnswered() throws Exception {
        // The first command is answered with NAK alone; the second gets ACK followed by RSP.
        Device device = new Device(new String[] { "?[SEQ,0,0,NAK,0,14(NAK)]?" },
                new String[] { "?[SEQ,0,0,ACK,SYN,2(R1)]?", "?[SEQ,0,0,RSP,SYN,3(R1,ok)]?" });
        List<MessageParameter> result = new GECPProtocolImpl(device).sendCmd(new StringParameter("R1"), new StringParameter("C28=1"));

        // sendCmd returns the response parameters after the echoed R1, so only ok remains.
        assertEquals(1, result.size());
        assertEquals("ok", result.get(0).getData());
        // the NAK made the host send the same frame again
        assertEquals(2, device.commands.size());
        // The resend is identical, sequence id included.
        assertEquals(device.commands.get(0), device.commands.get(1));
        assertTrue(device.commands.get(0).endsWith(",CMD,SYN,0(R1,C28=1)]?"));
    }

    @Test(expected = DeviceAPIException.class)
    public void errorReplyFails() throws Exception {
        // An ERR after a valid ACK still makes sendCmd throw.
        Device device = new Device(new String[] { "?[SEQ,0,0,ACK,SYN,2(R1)]?", "?[SEQ,0,0,ERR,SYN,8(R1)]?" });
        new GECPProtocolImpl(device).sendCmd(new StringParameter("R1"));
    }

    @Test(expected = DeviceAPIException.class)
    public void responseWithErrorCodeFails() throws Exception {
        // a response that reports the command unexecuted is no success
        Device device = new Device(new String[] { "?[SEQ,0,0,ACK,SYN,2(R1)]?", "?[SEQ,0,0,RSP,SYN,13(R1)]?" });
        new GECPProtocolImpl(device).sendCmd(new StringParameter("R1"));
    }
}
