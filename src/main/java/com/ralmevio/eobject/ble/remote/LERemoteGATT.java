/*
 * Runs GATT client procedures on one connection as command-then-wait: command checks the link,
 * clears the event queue and sends the request, then await pulls queued events until the matching
 * one or procedure_completed. The public operations are synchronized because they share that queue
 * and the cached service table. onEvent hands notifications and indications to the listener and
 * queues everything else, including disconnection, for await.
 */
package com.ralmevio.eobject.ble.remote;

import com.ralmevio.eobject.ble.bgapi.BGAPIManager;
import com.ralmevio.eobject.ble.bgapi.listeners.RemoteGATTListener;
import com.ralmevio.eobject.ble.exception.BLEException;
import com.ralmevio.eobject.ble.gatt.LECharacteristic;
import com.ralmevio.eobject.ble.gatt.LEDescriptor;
import com.ralmevio.eobject.ble.gatt.LEServicesWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GATT server of a connected device, reached through the attclient procedures of BGAPI. One
 * procedure runs at a time; its events come from the manager's reader thread through onEvent,
 * while notifications go to the RemoteGATTListener on the dispatcher thread.
 */
public class LERemoteGATT {

    private static final Logger LOGGER = LoggerFactory.getLogger(LERemoteGATT.class);

    /**
     * Milliseconds to wait for each single event in await, not for a whole procedure.
     */
    private static final int PROCEDURE_TIMEOUT = 5000;

    // attclient commands and events
    private static final int PROCEDURE_COMPLETED = 1;
    private static final int READ_BY_GROUP_TYPE = 1;
    private static final int GROUP_FOUND = 2;
    private static final int FIND_INFORMATION = 3;
    private static final int FIND_INFORMATION_FOUND = 4;
    private static final int READ_BY_HANDLE = 4;
    private static final int ATTRIBUTE_WRITE = 5;
    private static final int ATTRIBUTE_VALUE = 5;
    private static final int INDICATE_CONFIRM = 7;

    private BGAPIManager manager;
    private LEDevice device;
    private int connection;
    /**
     * Filled by onEvent on the reader thread and drained by await.
     */
    private BlockingQueue<byte[]> events = new LinkedBlockingQueue<>();
    /**
     * Starts true and is only cleared by a connection-class event in onEvent; command refuses to
     * send once it is false.
     */
    private volatile boolean connected = true;
    private volatile RemoteGATTListener remoteGATTListener;
    private LEServicesWrapper servicesWrapper;

    public LERemoteGATT(BGAPIManager manager, LEDevice device, int connection) {
        this.manager = manager;
        this.device = device;
        this.connection = connection;
    }

    public LEDevice getDevice() {
        return device;
    }

    public void setRemoteGATTListener(RemoteGATTListener remoteGATTListener) {
        this.remoteGATTListener = remoteGATTListener;
    }

    /**
     * Discovers the primary services (read by group type 0x2800), then every attribute (find
     * information), on the first call.
     */
    public synchronized LEServicesWrapper getServicesWrapper() throws BLEException {
        if (servicesWrapper == null) {
            LEServicesWrapper wrapper = new LEServicesWrapper();
            // Eight bytes: connection, start 0x0001, end 0xFFFF to cover every handle, UUID length
            // 2, then 0x2800 little-endian as 0x00, 0x28.
            command(READ_BY_GROUP_TYPE, payload(8).putShort((short) 0x0001).putShort((short) 0xFFFF).put((byte) 2)
                    .put((byte) 0x00).put((byte) 0x28));
            // Each group_found event yields one service; await returns null on a successful
            // procedure_completed, ending the loop.
            for (ByteBuffer found = await(GROUP_FOUND); found != null; found = await(GROUP_FOUND)) {
                // Masking reads the handle unsigned, so 0xFFFF is 65535 rather than -1.
                int start = found.getShort() & 0xFFFF;
                int end = found.getShort() & 0xFFFF;
                wrapper.addService(uuid(found), start, end);
            }
            // Runs after service discovery because addAttribute places each attribute by the
            // service handle ranges already added.
            command(FIND_INFORMATION, payload(5).putShort((short) 0x0001).putShort((short) 0xFFFF));
            for (ByteBuffer found = await(FIND_INFORMATION_FOUND); found != null; found = await(FIND_INFORMATION_FOUND)) {
                int handle = found.getShort() & 0xFFFF;
                wrapper.addAttribute(handle, uuid(found));
            }
            // Cached only after both procedures finish, so an exception leaves the cache null and
            // the next call retries.
            servicesWrapper = wrapper;
        }
        return servicesWrapper;
    }

    public void write(LECharacteristic characteristic, byte[] value) throws BLEException {
        write(characteristic.getHandle(), value);
    }

    public void write(LEDescriptor descriptor, byte[] value) throws BLEException {
        write(descriptor.getHandle(), value);
    }

    public synchronized byte[] read(LECharacteristic characteristic) throws BLEException {
        command(READ_BY_HANDLE, payload(3).putShort((short) characteristic.getHandle()));
        ByteBuffer value = await(ATTRIBUTE_VALUE);
        if (value == null) {
            throw new BLEException(String.format("no value read from handle %d", characteristic.getHandle()));
        }
        // Skips the handle and type fields, leaving the length-prefixed value.
        value.getShort();
        value.get();
        return bytes(value);
    }

    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        try {
            // Drops stale events so the wait below sees only what follows the disconnect request.
            events.clear();
            ByteBuffer response = ByteBuffer.wrap(manager.send(BGAPIManager.CLASS_CONNECTION, 0,
                    new byte[] { (byte) connection })).order(ByteOrder.LITTLE_ENDIAN);
            response.get();
            // Result 0 means accepted; await(-1) matches no event id, so a disconnected event ends
            // the wait by throwing, caught below.
            if (response.getShort() == 0) {
                await(-1);
            }
        } catch (BLEException e) {
            // Both the expected disconnected exception and any send failure or timeout end here,
            // logged only.
            LOGGER.info("{} disconnected : {}", device, e.getMessage());
        }
    }

    /**
     * Called by the manager for the attclient events of this connection and for its
     * connection_disconnected event.
     */
    public void onEvent(byte[] packet) {
        // The packet is still queued below, so a procedure waiting in await sees the disconnection
        // too.
        if (packet[2] == BGAPIManager.CLASS_CONNECTION) {
            connected = false;
        }
        // attribute_value: connection, handle, type (1 notify, 2 indicate, 5 indicate asking a
        // confirmation; the others answer a read), value
        if (packet[2] == BGAPIManager.CLASS_ATTCLIENT && packet[3] == ATTRIBUTE_VALUE
                && (packet[7] == 1 || packet[7] == 2 || packet[7] == 5)) {
            // Handle sits at bytes 5-6 little-endian, type at 7, length at 8, value from 9; bytes
            // 0x2A, 0x00 give handle 42.
            int handle = (packet[5] & 0xFF) | ((packet[6] & 0xFF) << 8);
            byte[] value = Arrays.copyOfRange(packet, 9, 9 + (packet[8] & 0xFF));
            // Reads the volatile field once so the dispatched task uses the listener seen here
            // even if it is replaced.
            RemoteGATTListener listener = remoteGATTListener;
            if (listener != null) {
                manager.dispatch(() -> listener.onRemoteCharacteristicChanged(handle, value));
            }
            // Type 5 also needs a confirmation, sent from a dispatched task rather than from
            // onEvent; a failure is only logged.
            if (packet[7] == 5) {
                manager.dispatch(() -> {
                    try {
                        manager.send(BGAPIManager.CLASS_ATTCLIENT, INDICATE_CONFIRM, new byte[] { (byte) connection });
                    } catch (BLEException e) {
                        LOGGER.warn("indication of {} not confirmed : {}", device, e.getMessage());
                    }
                });
            }
        } else {
            events.add(packet);
        }
    }

    private synchronized void write(int handle, byte[] value) throws BLEException {
        // Connection, 16-bit handle, one length byte, then the value: 4 bytes plus the value.
        ByteBuffer params = payload(4 + value.length).putShort((short) handle).put((byte) value.length).put(value);
        command(ATTRIBUTE_WRITE, params);
        // No event has id -1, so this only returns on a successful procedure_completed or throws
        // on error, timeout or disconnection.
        await(-1);
    }

    /**
     * Sends an attclient command (the connection goes first in the payload).
     */
    private void command(int commandId, ByteBuffer params) throws BLEException {
        if (!connected) {
            throw new BLEException(String.format("%s is disconnected", device));
        }
        // Clearing before sending keeps events left from an earlier procedure away from the next
        // await.
        events.clear();
        params.put(0, (byte) connection);
        ByteBuffer response = ByteBuffer.wrap(manager.send(BGAPIManager.CLASS_ATTCLIENT, commandId, params.array()))
                .order(ByteOrder.LITTLE_ENDIAN);
        response.get();
        int result = response.getShort() & 0xFFFF;
        if (result != 0) {
            throw new BLEException(String.format("attclient command %d on %s failed : error 0x%04X", commandId, device, result));
        }
    }

    /**
     * Waits for the next event of the running procedure with the given id, and returns it after its
     * connection byte; returns null once procedure_completed ends the procedure with success.
     */
    private ByteBuffer await(int eventId) throws BLEException {
        while (true) {
            byte[] packet = null;
            try {
                // The wait restarts for each event, so skipped events extend the total time.
                packet = events.poll(PROCEDURE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; packet stays null, so the call reports a timeout.
                Thread.currentThread().interrupt();
            }
            if (packet == null) {
                throw new BLEException(String.format("GATT procedure on %s timed out", device));
            }
            if (packet[2] == BGAPIManager.CLASS_CONNECTION) {
                throw new BLEException(String.format("%s disconnected", device));
            }
            // Drops the 4-byte header and the connection byte; the slice starts at position 0 in
            // little-endian order.
            ByteBuffer event = ByteBuffer.wrap(packet, 5, packet.length - 5).slice().order(ByteOrder.LITTLE_ENDIAN);
            // procedure_completed ends any wait, whatever eventId was asked for.
            if (packet[3] == PROCEDURE_COMPLETED) {
                int result = event.getShort() & 0xFFFF;
                if (result != 0) {
                    throw new BLEException(String.format("GATT procedure on %s failed : error 0x%04X", device, result));
                }
                return null;
            }
            if (packet[3] == eventId) {
                return event;
            }
        }
    }

    /**
     * Room for the connection byte, then the parameters.
     */
    private static ByteBuffer payload(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).position(1);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Length is a uint8, so 0xC8 means 200 bytes, not -56.
        byte[] bytes = new byte[buffer.get() & 0xFF];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * A uint8array UUID, little-endian in BGAPI, returned big-endian.
     */
    private static byte[] uuid(ByteBuffer buffer) {
        byte[] uuid = bytes(buffer);
        // Swaps ends toward the middle: {0x00, 0x28} becomes {0x28, 0x00}, matching the big-endian
        // UUIDs used by LEServicesWrapper.
        for (int i = 0; i < uuid.length / 2; i++) {
            byte b = uuid[i];
            uuid[i] = uuid[uuid.length - 1 - i];
            uuid[uuid.length - 1 - i] = b;
        }
        return uuid;
    }

}
