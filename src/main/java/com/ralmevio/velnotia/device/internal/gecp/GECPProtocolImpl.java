package com.ralmevio.velnotia.device.internal.gecp;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.tools.formatter.GECPMessageFormatter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title : GECPProtocolImpl.java </p> <p>Description : GECP protocol
 * implementation </p>
 */
public class GECPProtocolImpl implements GECPProtocol, GECPDataListener, Runnable {

    // --------------------------------------------------------------------- //
    // --- Attributes --------------------------------------------------- //
    // --------------------------------------------------------------------- //

    private static final int DESTINATION_ID = 0;

    /**
     * Frames every message, both on send and when splitting received data.
     */
    private static final String END_MESSAGE = "\r\n";

    private static final int SOURCE_ID = 0;

    private static final int TIMEOUT = 10000;

    /**
     * Up to four sends, each waiting up to TIMEOUT for an ACK. sendRequest can therefore take
     * about 40 s before failing, and waitResp can add another 10 s.
     */
    private static final int TRY_MAX = 4;

    private static final Logger LOGGER = LoggerFactory.getLogger(GECPProtocolImpl.class);

    private ByteArrayOutputStream baos;

    private GECPConnection connection;

    private List<GECPMessage> receivedMessages;

    // --------------------------------------------------------------------- //
    // --- Constructor -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * <p>
     * GECPProtocolImpl Constructor
     * </p>
     * 
     * @param connection
     * @throws DeviceAPIException
     */
    public GECPProtocolImpl(GECPConnection connection) throws DeviceAPIException {
        super();

        // baos is guarded by its own monitor. onReceivedData appends to it from the connection
        // side, and run drains it.
        this.baos = new ByteArrayOutputStream();
        this.receivedMessages = new ArrayList<GECPMessage>();
        this.connection = connection;

        // The listener is registered before the reader thread starts. run() has no exit, so the
        // thread never ends; as a daemon it does not keep the JVM alive.
        this.connection.setGECPDataListener(this);

        // start a task in background
        Thread reader = new Thread(this);
        reader.setDaemon(true);
        reader.start();
    }

    // --------------------------------------------------------------------- //
    // --- Methods -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * @see com.ralmevio.velnotia.device.internal.gecp.GECPProtocol#sendCmd(MessageParameter,
     * MessageParameter[])
     */
    public List<MessageParameter> sendCmd(MessageParameter cmd, MessageParameter... parameters)
            throws DeviceAPIException {
        LOGGER.info("sending cmd {} with params {} ...", cmd, parameters);

        // 1. create message
        GECPMessage request = new GECPMessage();
        request.setSourceID(SOURCE_ID);
        request.setDestinationID(DESTINATION_ID);
        request.setType(GECPType.CMD);
        request.setMode(GECPMode.SYN);
        request.getParameters().add(cmd);
        // The command is parameter 0. sendRequest logs it, and the receiver echoes a message's
        // parameter 0 in its ACK.
        request.getParameters().addAll(Arrays.asList(parameters));

        // 2. send request until an ack is received
        this.sendRequest(request);

        // 3. waiting response
        GECPMessage response = this.waitResp(request.getSequenceID());

        // 4. if the operation is successful, return the parameters of the
        // response
        if ((GECPType.RSP != response.getType())
                || (GECPCode.COMMAND_COMPLETED_SUCCESSFULLY != response.getCode())) {
            // 5. throws an exception otherwise
            throw new DeviceAPIException(String.format(
                    "sending command %s failed : responseType=%s, responseCode=%s", cmd.getData(),
                    response.getType(), response.getCode()));

        } else {
            // 6. removing the first parameter
            response.getParameters().remove(0);
            // Returns the response's own list after dropping its first entry. A response with no
            // parameters makes remove(0) throw IndexOutOfBoundsException.
            return response.getParameters();

        }

    }

    /**
     * @see com.ralmevio.velnotia.device.internal.gecp.GECPDataListener#onReceivedData(byte[])
     */
    @Override
    public void onReceivedData(byte[] receivedData) {
        try {
            // appending data to inputstream
            synchronized (this.baos) {
                // The append happens under the same lock run uses, so run sees each chunk either
                // whole or not at all.
                this.baos.write(receivedData);

            }

        } catch (Throwable t) {
            LOGGER.warn("following exception was thrown", t);

        }

    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        while (true) {
            try {
                // Polls the buffer every 5 ms.
                Thread.sleep(5);

                synchronized (this.baos) {
                    // 0. the total size does not allow to create a GECP message
                    if (this.baos.toByteArray().length <= 15) {
                        // Buffers of 15 bytes or fewer are left alone. A complete message that
                        // short waits until more data arrives.
                        continue;

                    }

                    // 1. if the message does not end by '\r\n', stop here
                    String totalData = new String(this.baos.toByteArray());
                    // Nothing is parsed until the buffer ends exactly with "\r\n". If a chunk ends
                    // mid-message, complete messages before it wait as well.
                    if (!totalData.endsWith(END_MESSAGE)) {
                        continue;

                    }

                    // 2. clearing the buffer and splitting the content into
                    // single messages
                    this.baos.reset();
                    // split drops trailing empty strings, so the final "\r\n" adds no empty
                    // message. Empty pieces between two "\r\n" still reach isValid.
                    String[] splitMessages = totalData.split(END_MESSAGE);

                    // 3. for each message
                    for (String message : splitMessages) {
                        // 4. control msg
                        LOGGER.info("receiving {}", message);
                        // The lock order is baos, then receivedMessages. The waiting methods lock
                        // only receivedMessages.
                        if (GECPMessageFormatter.isValid(message)) {
                            try {
                                // 5. parse to GECPMessage
                                GECPMessage gMessage = GECPMessageFormatter.fromString(message);
                                LOGGER.info("decoded message is {}", gMessage);

                                // 6. if type is not ACK or NAK, sending ACK
                                if (!Arrays.asList(GECPType.ACK, GECPType.NAK)
                                        .contains(gMessage.getType())) {
                                    // The ACK echoes the message's sequence ID and first
                                    // parameter. A message with no parameters throws here, and the
                                    // catch below answers it with a NAK. An ACK that cannot be
                                    // written is only logged, and the message is still kept.
                                    try {
                                        this.sendAck(gMessage.getSequenceID(), gMessage.getParameters()
                                                .get(0));
                                    } catch (DeviceAPIException e) {
                                        LOGGER.warn("sending ACK failed : {}", e.getMessage());
                                    }

                                }

                                //keeping message if sequenceID is not 0
                                if (gMessage.getSequenceID() != 0) {
                                    // 7. add message to the queue
                                    synchronized (this.receivedMessages) {
                                        // Messages with sequence ID 0 are not queued, because no
                                        // request created by GECPMessage ever has ID 0.
                                        this.receivedMessages.add(gMessage);

                                    }
                                }
                            }
                            catch (Throwable e) {
                                //in case we cannot parse the message, sending a NAK
                                this.sendNak(0, GECPCode.INVALID_OR_MISSING_COMMAND_START_OR_END_TAGS);
                            }

                        } else {
                            //in case the message is not valid, sending a NAK
                            this.sendNak(0, GECPCode.INVALID_OR_MISSING_MESSAGE_START_OR_END_TAGS);
                        }

                    }
                }
            } catch (Throwable t) {
                // The loop survives any failure. If it happens after reset, the remaining split
                // messages are lost.
                LOGGER.warn("following exception was thrown", t);

            }

        }

    }

    // --------------------------------------------------------------------- //
    // --------------------------------------------------------------------- //
    // --- other methods --------------------------------------------------- //
    // --------------------------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * <p>
     * Send the specified message
     * </p>
     * 
     * @param msg
     * @throws DeviceAPIException
     */
    private void send(GECPMessage msg) throws DeviceAPIException {
        // 1. generate string message to send
        String strMessage = GECPMessageFormatter.toString(msg) + END_MESSAGE;

        // 2. sending the message
        LOGGER.info("sending {}", strMessage.trim());
        // getBytes() encodes with the platform default charset.
        this.connection.writeData(strMessage.getBytes());

    }

    /**
     * <p>
     * Send the request message iteratively until an ack is received
     * </p>
     * 
     * @throws DeviceAPIException
     */
    private void sendRequest(GECPMessage requestMessage) throws DeviceAPIException {
        // 1. send until ack is received or retry exceed the try max
        boolean sent = false;

        //for each iteration
        for (int nbTry = 0; nbTry < TRY_MAX; nbTry++) {
            //if the message is already sent, exit loop 
            if (sent) {
                // Stops after the first attempt that gets an ACK.
                break;
            }

            // A NAK and an ACK timeout both lead to resending the same message with the same
            // sequence ID.
            try {
                // 2. sending the message
                this.send(requestMessage);

                // 3. waiting for ack
                this.waitAck(requestMessage.getSequenceID());

                sent = true;

            } catch (Throwable t) {
                LOGGER.warn("sending command {} failed : error={}, will retry ...", requestMessage
                        .getParameters().get(0), t.getMessage());
            }

        }

        // 4. if the message is not sent, throw an exception
        if (!sent) {
            // Reached only after all TRY_MAX attempts failed.
            throw new DeviceAPIException(String.format("fail to send command %s", requestMessage
                    .getParameters().get(0)));
        }

    }

    /**
     * <p>
     * send the ACK for the specified message
     * </p>
     */
    private void sendAck(int sequenceID, MessageParameter responseOnCmd)
            throws DeviceAPIException {
        LOGGER.info("sending ACK for command {} ...", responseOnCmd);

        // 1. create message
        GECPMessage dMsg = new GECPMessage();
        // The ACK reuses the received sequence ID so the peer can match it to its message.
        dMsg.setSequenceID(sequenceID);
        dMsg.setSourceID(SOURCE_ID);
        dMsg.setDestinationID(DESTINATION_ID);
        dMsg.setType(GECPType.ACK);
        dMsg.setCode(GECPCode.ACK);
        dMsg.getParameters().add(responseOnCmd);

        // 2. sending message
        this.send(dMsg);

    }

    /**
     * <p>
     * Send a NAK message
     * </p>
     * 
     * @param sequenceID
     * @throws DeviceAPIException
     */
    private void sendNak(int sequenceID, GECPCode code) throws DeviceAPIException {
        LOGGER.info("sending NAK...");

        // 1. create message
        GECPMessage dMsg = new GECPMessage();
        // NAK messages here always carry ID 0, because the rejected data gave no usable ID.
        dMsg.setSequenceID(sequenceID);
        dMsg.setSourceID(SOURCE_ID);
        dMsg.setDestinationID(DESTINATION_ID);
        dMsg.setType(GECPType.NAK);
        dMsg.setCode(code);
        dMsg.getParameters().add(new StringParameter("NAK"));

        // 2. sending message
        this.send(dMsg);

    }

    /**
     * <p>
     * Wait the response for the specified sequenceID message
     * </p>
     * 
     * @param sequenceID
     * @return
     * @throws DeviceAPIException
     */
    private GECPMessage waitResp(int sequenceID) throws DeviceAPIException {
        LOGGER.info("waiting for a response for sequenceID {}", sequenceID);

        // waiting for a response until timeout
        Date startDate = new Date();
        boolean isTimeout = false;
        while (!isTimeout) {
            //we waiting for at least 5 ms
            try {
                Thread.sleep(5);
            } catch (Exception e) {
               //do nothing
            }

            // for each received response
            for (GECPMessage response : this.getMessagesWithSequenceId(sequenceID)) {
                // 1. if type is RSP or ERR, return response
                if (Arrays.asList(GECPType.RSP, GECPType.ERR).contains(response.getType())) {
                    // Only RSP and ERR end the wait. Other messages with the same ID, such as
                    // intermediate data, stay queued.
                    synchronized (this.receivedMessages) {
                        this.receivedMessages.remove(response);
                        return response;
                    }
                }
            }

            // 2. check timeout
            isTimeout = ((new Date()).getTime() - startDate.getTime()) > TIMEOUT;

        }

        //3. if the loop exit, throw an exception
        throw new DeviceAPIException(String.format(
                "waiting for response for sequenceID %d timed out", sequenceID));
    }

    /**
     * <p>
     * Wait the acknowledge for the specified sequenceID message
     * </p>
     * 
     * @param sequenceID
     * @throws DeviceAPIException
     */
    private void waitAck(int sequenceID) throws DeviceAPIException {
        LOGGER.info("waiting ACK for sequenceID {}", sequenceID);

        // waiting for ACK until timeout
        Date startDate = new Date();
        boolean isTimeout = false;
        while (!isTimeout) {
            //we waiting for at least 5 ms
            try {
                Thread.sleep(5);
            } catch (Exception e) {
               //do nothing
            }

            // for each received message
            for (GECPMessage response : this.getMessagesWithSequenceId(sequenceID)) {
                // 1. if type is ACK or NAK, remove it from the queue
                if (Arrays.asList(GECPType.ACK, GECPType.NAK).contains(response.getType())) {
                    synchronized (this.receivedMessages) {
                        // The ACK or NAK is removed before acting on it, so a NAK cannot fail the
                        // next attempt, which reuses this sequence ID.
                        this.receivedMessages.remove(response);
                    }

                    // 2. if the type is ACK, do nothing
                    if (GECPType.ACK == response.getType()) {
                        // Reached only for ACK.
                        return;

                    }

                    // 3. if the type is NAK, throw an exception
                    throw new DeviceAPIException("receiving a NAK message");

                }
            }

            // 4. check timeout
            isTimeout = ((new Date()).getTime() - startDate.getTime()) > TIMEOUT;

        }

        //5. if the loop exit, throw an exception
        throw new DeviceAPIException(String.format("waiting ACK for sequenceID %d timed out", sequenceID));
    }

    /**
     * Return messages that have the specified sequence ID
     * 
     * @param sequenceID
     * @return
     */
    private List<GECPMessage> getMessagesWithSequenceId(int sequenceID) {
        // Returns a copy, so callers can iterate it while the reader thread keeps adding to the
        // queue.
        List<GECPMessage> list = new ArrayList<GECPMessage>();

        // for each received message
        synchronized (this.receivedMessages) {
            for (GECPMessage message : this.receivedMessages) {
                // if message is the same that the one sent
                if (message.getSequenceID() == sequenceID) {
                    list.add(message);

                }
            }

            return list;
        }
    }

}
