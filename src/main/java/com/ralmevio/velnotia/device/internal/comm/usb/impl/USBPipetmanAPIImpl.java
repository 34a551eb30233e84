package com.ralmevio.velnotia.device.internal.comm.usb.impl;

import com.fazecast.jSerialComm.SerialPort;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.gecp.MessageParameter;
import com.ralmevio.velnotia.device.internal.model.APIImplType;
import com.ralmevio.velnotia.device.internal.model.OperationType;
import com.ralmevio.velnotia.device.internal.model.PipetteData;
import com.ralmevio.velnotia.device.internal.pipette.pipetman.impl.AbstractUSBPipetmanAPI;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Title : USBPipetmanAPIImpl </p> <p> Description : implementation for
 * pipetman pipettes connected by USB </p>
 * 
 */
public class USBPipetmanAPIImpl extends AbstractUSBPipetmanAPI {

    // --------------------------------------------------------------------- //
    // --- Attributes --------------------------------------------------- //
    // --------------------------------------------------------------------- //

    private static final int TIMEOUT = 10000;

    private static final Logger LOGGER = LoggerFactory.getLogger(USBPipetmanAPIImpl.class);

    /**
     * port
     */
    private SerialPort port;

    // --------------------------------------------------------------------- //
    // --- Constructor -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * <p>USBPipetmanAPIImpl Constructor<br/>
     * initialize the type API implementation</p>
     * 
     * @param port
     */
    public USBPipetmanAPIImpl(SerialPort port) {
        super(APIImplType.USB);
        this.port = port;

    }

    // --------------------------------------------------------------------- //
    // --- Methods -------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * @see com.ralmevio.velnotia.device.internal.pipette.pipetman.impl.AbstractUSBPipetmanAPI#close()
     *      Close opened port
     */
    @Override
    public void close() {
        LOGGER.info("closing port {} ...", this.port.getSystemPortName());
        this.port.closePort();
    }

    /**
     * @see com.ralmevio.velnotia.device.internal.pipette.pipetman.impl.AbstractUSBPipetmanAPI#sendCommand(com.ralmevio.velnotia.device.internal.model.OperationType,
     *      com.ralmevio.velnotia.device.internal.model.PipetteData,
     *      java.lang.Object[])
     */
    @Override
    protected Object[] sendCommand(OperationType operation, PipetteData pd,
            Object... args) throws DeviceAPIException {
        // Only args[0] is used: the bytes of a DataParameter, or the text of a StringParameter.
        // operation and pd are ignored. The reply line is wrapped in a one-element String array.
        Object data = ((MessageParameter) args[0]).getData();
        return new String[] {this.treatCommand(data instanceof byte[] ? (byte[]) data : data.toString().getBytes())};
    }

    // --------------------------------------------------------------------- //
    // --------------------------------------------------------------------- //
    // --- Other methods --------------------------------------------------- //
    // --------------------------------------------------------------------- //
    // --------------------------------------------------------------------- //

    /**
     * <p>Send command to the serial port</p>
     * 
     * @param command
     * @return
     * @throws DeviceAPIException
     */
    private String treatCommand(byte[] command) throws DeviceAPIException {
        // 1. sending the command
        LOGGER.info("sending command {} ...", ByteHelper.toHexString(command));

        // 2. open port
        if (!this.port.isOpen()) {
            // The port is opened lazily on the first command and stays open until close().
            if (!this.port.openPort()) {
                throw new DeviceAPIException(String.format("impossible to open port %s",
                        this.port.getSystemPortName()));

            }
        }

        // Bytes left from an earlier exchange are discarded before writing, so readLine returns
        // only the reply to this command.
        try {
            // 3. clearning input stream
            this.clearInputStream();

            // 4. sending command
            this.write(this.escape(command));
            // The carriage return ends the command. This is why 0x0D inside the command has to be
            // escaped first.
            this.write("\r".getBytes());

            // 5. reading input stream
            return this.readLine();

        } catch (Throwable t) {
            throw new DeviceAPIException(String.format("an error occurred using port %s : %s",
                    this.port.getSystemPortName(), t.getMessage()));

        }

    }

    /**
     * Remove data present in inputStream before sending command
     * 
     * @throws IOException
     */
    private void clearInputStream() throws IOException {
        LOGGER.info("clearing input stream...");

        InputStream in = this.port.getInputStream();
        while (in.available() > 0) {
            in.read();
        }

    }

    /**
     * Escape a command if contains special characters
     * 
     * @param command
     * @return
     */
    private byte[] escape(byte[] command) {
        // 0x1B is replaced before 0x0D so the 0x1B bytes added for 0x0D are not escaped a second
        // time. Example: {0x41, 0x0D, 0x1B} becomes {0x41, 0x1B, 0x08, 0x1B, 0x07}.
        byte[] escapedCommand = ByteHelper.replace(command, (byte) 0x1B, ByteHelper.fromString("0x1B07"));
        escapedCommand = ByteHelper.replace(escapedCommand, (byte) 0x0D, ByteHelper.fromString("0x1B08"));

        return escapedCommand;

    }

    /**
     * Send data to output stream
     * 
     * @param data
     * @throws IOException
     */
    private void write(byte[] data) throws IOException {
        for (byte b : data) {
            // Writes one byte per call and fetches the output stream each time.
            this.port.getOutputStream().write(b);
        }

    }

    /**
     * Read data available in input stream
     * 
     * @return
     * @throws IOException
     */
    private String readLine() throws IOException {
        InputStream in = this.port.getInputStream();

        // waiting immediately for data to be available
        Date begin = new Date();
        // First phase: poll every 10 ms, up to TIMEOUT (10 s), for the first reply byte.
        while ( ((begin.getTime() + TIMEOUT) > (new Date()).getTime()) && (in.available() == 0)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while waiting for a reply");
            }
        }
        // Checked again after the loop so that a timeout with no data fails here.
        if (in.available() == 0) {
            throw new IOException(String.format("no bytes to read from input stream of port %s",
                    this.port.getSystemPortName()));
        }

        // receiving data
        boolean isFinished = false;
        String lines = "";
        // Second phase: the whole reply must end within 5 s of this point. That budget is counted
        // from here, not from the last byte received.
        Date dateStart = new Date();

        // reading input stream byte by byte and check if end char is received
        while (!isFinished) {
            if (in.available() > 0) {
                // reading one byte
                char c = (char) in.read();
                // The '\r' terminator is consumed but not added to the result. Each byte becomes
                // one char in the 0–255 range.
                if (c == '\r') {
                    // end char '\r' had been received, stop reading data
                    isFinished = true;

                } else {
                    // adding byte to string buffer
                    lines += c;

                }

            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted while reading a reply");
                }
                // A reply that keeps arriving but never sends '\r' also fails once the 5 s have
                // passed.
                if (new Date().getTime() > (dateStart.getTime() + 5000)) {
                    throw new IOException("received content does not end by 0x0d");
                }
            }

        }

        // Bytes after '\r' stay in the stream until the next clearInputStream.
        return lines;
    }

}
