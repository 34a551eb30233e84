/*
 * Keeps one manager per serial port name. The constructor opens the port and starts a reader
 * thread that rebuilds packets from the byte stream and routes them. Responses go to the queue
 * that send polls, and connection_status events to the queue that connect polls. Scan responses go
 * to the scan listener through the dispatcher, and connection and attribute client events go to
 * the LERemoteGATT registered for their connection handle. send is synchronized, so only one
 * command waits for its response at any moment. close unregisters the manager, stops the reader,
 * closes the port and shuts down the dispatcher.
 */
package com.ralmevio.eobject.ble.bgapi;

import com.fazecast.jSerialComm.SerialPort;
import com.ralmevio.eobject.ble.bgapi.listeners.LEScanListener;
import com.ralmevio.eobject.ble.bgapi.managers.gap.GAPDiscoverMode;
import com.ralmevio.eobject.ble.bgapi.managers.gap.ScanParams;
import com.ralmevio.eobject.ble.enums.AdvertisingDataType;
import com.ralmevio.eobject.ble.enums.PacketType;
import com.ralmevio.eobject.ble.exception.BLEException;
import com.ralmevio.eobject.ble.model.SerialParams;
import com.ralmevio.eobject.ble.remote.LEDevice;
import com.ralmevio.eobject.ble.remote.LERemoteGATT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Speaks BGAPI to a BLED112 dongle on its serial port: one instance per port. A packet is a 4-byte
 * header (bit 7 of byte 0 set for events, low 3 bits and byte 1 the payload length, byte 2 the
 * class, byte 3 the command or event id) followed by the little-endian payload. Commands are sent
 * one at a time and answered by a response of the same class and id; events are read by a reader
 * thread, and listeners are called on one dispatcher thread so that they may send commands.
 */
public class BGAPIManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(BGAPIManager.class);

    /**
     * Class ids for the routing in handle.
     */
    public static final int CLASS_CONNECTION = 3;
    public static final int CLASS_ATTCLIENT = 4;
    private static final int CLASS_GAP = 6;

    /**
     * RESPONSE_TIMEOUT is how many ms send waits for a reply. CONNECT_TIMEOUT is how many ms
     * connect waits for the link to come up.
     */
    private static final int RESPONSE_TIMEOUT = 2000;
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Keyed only by port name, so two SerialParams that name the same port share one manager even
     * if their other settings differ. Guarded by the BGAPIManager class lock.
     */
    private static final Map<String, BGAPIManager> INSTANCES = new HashMap<>();

    private SerialParams serialParams;
    private SerialPort port;
    /**
     * Cleared by close. The reader checks it between reads, and a read waits at most 100 ms.
     */
    private volatile boolean running = true;
    private Thread reader;
    private ExecutorService dispatcher;
    /**
     * Filled by the reader with every packet whose event bit is clear.
     */
    private BlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
    /**
     * Filled by the reader with connection_status events, and drained only by connect.
     */
    private BlockingQueue<byte[]> connectionStatuses = new LinkedBlockingQueue<>();
    /**
     * Devices seen in scans, keyed by the lowercase hex of the reversed address. An address seen
     * again updates the same LEDevice.
     */
    private Map<String, LEDevice> devices = new ConcurrentHashMap<>();
    /**
     * Maps a connection handle to its GATT object. Entries are removed on connection event 4 or
     * when a connect attempt times out.
     */
    private Map<Integer, LERemoteGATT> connections = new ConcurrentHashMap<>();
    /**
     * Set and cleared by the thread that calls scanLE and read by the reader thread, hence
     * volatile.
     */
    private volatile LEScanListener scanListener;

    private BGAPIManager(SerialParams serialParams) throws BLEException {
        this.serialParams = serialParams;
        port = SerialPort.getCommPort(serialParams.getPort());
        // If the port cannot be opened, no thread has been started yet.
        if (!port.openPort()) {
            throw new BLEException(String.format("opening port %s failed", serialParams));
        }
        // A semi-blocking read returns as soon as any bytes arrive, or after 100 ms with none.
        // This lets the reader wake up regularly to check running.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        // A single thread runs listener calls one at a time, in the order they arrive. It runs
        // them off the reader thread, so a listener that sends a command does not block the reader
        // that must deliver the response.
        dispatcher = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "bgapi-dispatcher " + serialParams);
            thread.setDaemon(true);
            return thread;
        });
        reader = new Thread(this::read, "bgapi-reader " + serialParams);
        // Daemon threads do not keep the JVM running after the rest of the program ends.
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("BLED112 port {} opened", serialParams);
    }

    /**
     * Opens the port on the first call for it; later calls return the same manager until close().
     */
    public static synchronized BGAPIManager getInstance(SerialParams serialParams) throws BLEException {
        BGAPIManager manager = INSTANCES.get(serialParams.getPort());
        if (manager == null) {
            // If the constructor throws, nothing is stored, so the next call tries to open the
            // port again.
            manager = new BGAPIManager(serialParams);
            INSTANCES.put(serialParams.getPort(), manager);
        }
        return manager;
    }

    public void close() {
        synchronized (BGAPIManager.class) {
            // remove(key, this) drops the entry only if it still maps to this manager, so a newer
            // manager for the same port is left in place.
            INSTANCES.remove(serialParams.getPort(), this);
        }
        running = false;
        try {
            // Gives the reader up to 1 s to see running set to false before the port is closed
            // underneath it.
            reader.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        port.closePort();
        dispatcher.shutdown();
        LOGGER.info("BLED112 port {} closed", serialParams);
    }

    /**
     * gap_set_scan_parameters, gap_discover, then gap_end_procedure after timeout ms. Returns once
     * the listener has been given every gap_scan_response event read until the end.
     */
    public void scanLE(ScanParams scanParams, GAPDiscoverMode mode, LEScanListener listener, int timeout)
            throws BLEException {
        // The 5-byte little-endian payload holds the interval and the window as 16-bit values,
        // then one byte for scan activity. For example, an interval of 75 becomes the bytes 4B 00.
        ByteBuffer params = payload(5).putShort((short) scanParams.getScanInterval())
                .putShort((short) scanParams.getScanWindow()).put((byte) scanParams.getScanActivity().getValue());
        // GAP command 7 sets the scan parameters. The first two bytes of every response checked
        // here hold the result code, and 0 means success.
        checkResult(wrap(send(CLASS_GAP, 7, params.array())).getShort(), "setting scan parameters");
        // Set before discovery starts, so the earliest scan responses already reach the listener.
        scanListener = listener;
        try {
            // GAP command 2 starts discovery in the given mode. The calling thread then sleeps for
            // the scan time while the reader delivers results.
            checkResult(wrap(send(CLASS_GAP, 2, new byte[] { (byte) mode.getValue() })).getShort(), "starting discovery");
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // GAP command 4 ends the procedure, even if discovery failed or the sleep was
            // interrupted. Its result is not checked. Once the listener is cleared, later scan
            // responses only update the devices map.
            send(CLASS_GAP, 4, new byte[0]);
            scanListener = null;
        }
        // An empty task queued behind every listener call already submitted. Once get returns,
        // every scan result has been delivered. If the thread was interrupted during the scan, get
        // fails and the failure surfaces as a BLEException.
        try {
            dispatcher.submit(() -> {
            }).get();
        } catch (Exception e) {
            throw new BLEException(String.format("delivering scan results failed : %s", e.getMessage()));
        }
    }

    /**
     * gap_connect_direct, then waits for the connection_status event of the new connection.
     */
    public LERemoteGATT connect(LEDevice device) throws BLEException {
        // The lock on the status queue ensures that only one connect at a time consumes
        // connection_status events. send has its own separate lock.
        synchronized (connectionStatuses) {
            LOGGER.info("connecting to {} ...", device);
            // Drops statuses left over from earlier links, so only events that follow this command
            // are examined.
            connectionStatuses.clear();
            // interval 60..76 x 1.25 ms, supervision timeout 100 x 10 ms, latency 0
            ByteBuffer params = payload(15).put(reverse(device.getAddress())).put((byte) device.getAddressType())
                    .putShort((short) 60).putShort((short) 76).putShort((short) 100).putShort((short) 0);
            // The 15 bytes are the 6 address bytes in reversed order, the address type byte and
            // four 16-bit values. GAP command 3 answers with the result code, followed by the
            // connection handle.
            ByteBuffer response = wrap(send(CLASS_GAP, 3, params.array()));
            checkResult(response.getShort(), "connecting to " + device);
            // The handle is read unsigned and is the key that handle uses to route this link's
            // events.
            int connection = response.get() & 0xFF;
            LERemoteGATT remoteGATT = new LERemoteGATT(this, device, connection);
            // Registered before the wait, so attribute client events that arrive as soon as the
            // link is up already find their GATT.
            connections.put(connection, remoteGATT);
            // One deadline covers the whole wait. Statuses for other handles, or with bit 0 clear,
            // are skipped without restarting the 10 s. Once the deadline has passed, a zero or
            // negative timeout makes poll return null at once.
            long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
            try {
                byte[] status;
                // For handle 2, a status whose payload begins 02 05 ends the wait, because 05 has
                // bit 0 set. A payload beginning 02 00 is skipped.
                while ((status = connectionStatuses.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                    // connection, then flags whose bit 0 tells the link is up
                    if ((status[4] & 0xFF) == connection && (status[5] & 0x01) != 0) {
                        LOGGER.info("connected to {} (connection {})", device, connection);
                        return remoteGATT;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // On timeout or interruption the handle is unregistered, so later events for it are
            // dropped.
            connections.remove(connection);
            // cancels the pending connection
            send(CLASS_GAP, 4, new byte[0]);
            throw new BLEException(String.format("connecting to %s timed out", device));
        }
    }

    /**
     * Sends a command and returns the payload of its response.
     */
    public synchronized byte[] send(int classId, int commandId, byte[] payload) throws BLEException {
        // Builds the header as the class comment describes. A 300-byte payload (0x12C) gives byte
        // 0 = 0x01 and byte 1 = 0x2C, and bit 7 stays clear because this is a command. The length
        // field holds 11 bits, which covers up to 2047 bytes.
        byte[] packet = new byte[4 + payload.length];
        packet[0] = (byte) ((payload.length >> 8) & 0x07);
        packet[1] = (byte) payload.length;
        packet[2] = (byte) classId;
        packet[3] = (byte) commandId;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        // Emptied right before writing, so a late reply to an earlier command is not taken as this
        // command's reply.
        responses.clear();
        if (port.writeBytes(packet, packet.length) != packet.length) {
            throw new BLEException(String.format("writing command %d/%d on %s failed", classId, commandId, serialParams));
        }
        byte[] response = null;
        try {
            // Waits up to 2 s. An interrupt ends the wait with no response, so the call fails
            // below, and the interrupt flag is restored.
            response = responses.poll(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The response must echo the command's class and id. A mismatched packet makes the call
        // fail instead of being returned.
        if (response == null || response[2] != packet[2] || response[3] != packet[3]) {
            throw new BLEException(String.format("no response to command %d/%d", classId, commandId));
        }
        // Strips the 4-byte header. The response 00 02 06 07 00 00 yields the payload 00 00, which
        // is result code 0.
        return Arrays.copyOfRange(response, 4, response.length);
    }

    /**
     * Runs a listener call on the dispatcher thread.
     */
    public void dispatch(Runnable task) {
        dispatcher.execute(task);
    }

    private void read() {
        // Room for one packet of the largest size: 4 header bytes plus a 2047-byte payload.
        byte[] buffer = new byte[4 + 0x7FF];
        int size = 0;
        while (running) {
            // Appends after the bytes already held, reading at most the free space. A result of 0
            // only means the 100 ms passed with no data.
            int read = port.readBytes(buffer, buffer.length - size, size);
            // After a read failure this thread ends, and no responses or events are delivered any
            // more.
            if (read < 0) {
                LOGGER.warn("reading port {} failed", serialParams);
                break;
            }
            size += read;
            // Takes every complete packet in the buffer, with length 4 + (((byte0 & 7) << 8) |
            // byte1). With 00 02 06 07 00 00 01 buffered, the first six bytes form a packet. The
            // trailing 01 moves to the front and waits for the rest of its packet.
            while (size >= 4 && size >= 4 + (((buffer[0] & 0x07) << 8) | (buffer[1] & 0xFF))) {
                byte[] packet = Arrays.copyOf(buffer, 4 + (((buffer[0] & 0x07) << 8) | (buffer[1] & 0xFF)));
                size -= packet.length;
                System.arraycopy(buffer, packet.length, buffer, 0, size);
                try {
                    handle(packet);
                } catch (RuntimeException e) {
                    LOGGER.warn("handling BGAPI packet {} failed", HexFormat.of().formatHex(packet), e);
                }
            }
        }
    }

    private void handle(byte[] packet) {
        // Bit 7 clear means a response. Every response goes to the queue that send polls, whatever
        // its class.
        if ((packet[0] & 0x80) == 0) {
            responses.add(packet);
            return;
        }
        int classId = packet[2] & 0xFF;
        int eventId = packet[3] & 0xFF;
        // GAP event 0 is a scan response, and connection event 0 is a status for connect.
        // Connection event 4 removes the handle's GATT before passing the event to it. Every
        // attribute client event goes to the GATT of the handle in its first payload byte. All
        // other events are ignored.
        if (classId == CLASS_GAP && eventId == 0) {
            onScanResponse(wrap(Arrays.copyOfRange(packet, 4, packet.length)));
        } else if (classId == CLASS_CONNECTION && eventId == 0) {
            connectionStatuses.add(packet);
        } else if (classId == CLASS_CONNECTION && eventId == 4) {
            LERemoteGATT remoteGATT = connections.remove(packet[4] & 0xFF);
            if (remoteGATT != null) {
                remoteGATT.onEvent(packet);
            }
        } else if (classId == CLASS_ATTCLIENT) {
            LERemoteGATT remoteGATT = connections.get(packet[4] & 0xFF);
            if (remoteGATT != null) {
                remoteGATT.onEvent(packet);
            }
        }
    }

    /**
     * gap_scan_response: rssi, packet_type, sender, address_type, bond, then the AD structures
     * ([length][type][value]).
     */
    private void onScanResponse(ByteBuffer event) {
        // Read signed, so the byte 0xC4 gives -60.
        int rssi = event.get();
        PacketType packetType = PacketType.forValue(event.get() & 0xFF);
        byte[] sender = new byte[6];
        event.get(sender);
        int addressType = event.get() & 0xFF;
        // Skips the bond byte.
        event.get();
        // The data length byte is read unsigned, then that many AD bytes follow.
        byte[] data = new byte[event.get() & 0xFF];
        event.get(data);

        // The address arrives with its bytes in reverse order. Wire bytes 66 55 44 33 22 11 become
        // 11 22 33 44 55 66, with map key 112233445566.
        byte[] address = reverse(sender);
        // computeIfAbsent keeps the first LEDevice created for an address, so later sightings do
        // not change its address type.
        LEDevice device = devices.computeIfAbsent(HexFormat.of().formatHex(address),
                key -> new LEDevice(address, addressType));
        // a scan response tells nothing about connectability
        if (packetType != PacketType.SCAN_RESPONSE) {
            device.setConnectable(packetType == PacketType.CONNECTABLE_ADVERTISEMENT);
        }
        Map<AdvertisingDataType, byte[]> fields = new EnumMap<>(AdvertisingDataType.class);
        // Each AD structure is a length byte that counts the type and the value, then the type,
        // then the value. The loop stops at a zero length or at a structure that would run past
        // the end. For example, 02 01 06 05 09 41 42 43 44 yields type 0x01 with value 06, then
        // type 0x09 with value 41 42 43 44.
        for (int i = 0; i + 1 < data.length && (data[i] & 0xFF) > 0 && i + 1 + (data[i] & 0xFF) <= data.length;
                i += 1 + (data[i] & 0xFF)) {
            // Types that forValue does not know (null) are dropped. If a type repeats, its last
            // value wins.
            AdvertisingDataType type = AdvertisingDataType.forValue(data[i + 1] & 0xFF);
            if (type != null) {
                fields.put(type, Arrays.copyOfRange(data, i + 2, i + 1 + (data[i] & 0xFF)));
            }
        }
        // The complete name takes precedence over the shortened one and is decoded as UTF-8. With
        // neither present, a name set by an earlier sighting stays.
        byte[] name = fields.containsKey(AdvertisingDataType.COMPLETE_LOCAL_NAME)
                ? fields.get(AdvertisingDataType.COMPLETE_LOCAL_NAME) : fields.get(AdvertisingDataType.SHORTENED_LOCAL_NAME);
        if (name != null) {
            device.setName(new String(name, StandardCharsets.UTF_8));
        }
        // Read once into a local, so a concurrent clear by scanLE cannot remove the listener
        // between the check and the call.
        LEScanListener listener = scanListener;
        if (listener != null) {
            dispatcher.execute(() -> listener.onScan(device, rssi, data.length, packetType, fields));
        }
    }

    private static void checkResult(int result, String operation) throws BLEException {
        // Only 0 counts as success. The mask prints the unsigned code, so a result read as -32383
        // shows as 0x8181.
        if (result != 0) {
            throw new BLEException(String.format("%s failed : error 0x%04X", operation, result & 0xFFFF));
        }
    }

    /**
     * Little-endian, to match BGAPI byte order; wrap applies the same order to payloads that were
     * received.
     */
    private static ByteBuffer payload(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer wrap(byte[] payload) {
        return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns a new array and leaves the input unchanged. It is used both for scanned addresses
     * and for the address sent by connect.
     */
    private static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

}
