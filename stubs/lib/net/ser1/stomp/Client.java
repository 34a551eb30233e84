// Stand-in for the Gozirra STOMP client's net.ser1.stomp.Client (served by no registry): a small
// STOMP 1.0 client with only the members StompConnector, StompSender and StompReceiver call.
package net.ser1.stomp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects in the constructor (CONNECT with login and passcode, waits for CONNECTED), then a daemon
 * thread hands each MESSAGE frame to the listeners of its destination and each ERROR frame to the
 * error listeners. begin() opens a transaction for the calling thread: its send() frames carry it
 * until commit() or abort().
 */
public class Client {

    private static final int CONNECT_TIMEOUT = 10000;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private volatile boolean connected;
    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();
    private final List<Listener> errorListeners = new CopyOnWriteArrayList<>();
    private final ThreadLocal<String> transaction = new ThreadLocal<>();

    public Client(String server, int port, String login, String pass) throws IOException {
        socket = new Socket(server, port);
        try {
            socket.setSoTimeout(CONNECT_TIMEOUT);
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            Map<String, String> headers = new HashMap<>();
            headers.put("login", login);
            headers.put("passcode", pass);
            transmit("CONNECT", headers, "");
            Frame frame = receive();
            if (frame == null || !"CONNECTED".equals(frame.command)) {
                throw new IOException("connection refused: " + (frame == null ? "closed" : frame.headers.get("message") + " " + frame.body));
            }
            socket.setSoTimeout(0);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        connected = true;
        Thread reader = new Thread(this::read, "stomp-" + server + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isConnected() {
        return connected;
    }

    public void subscribe(String destination, Listener listener) {
        listeners.computeIfAbsent(destination, d -> new CopyOnWriteArrayList<>()).add(listener);
        Map<String, String> headers = new HashMap<>();
        headers.put("destination", destination);
        headers.put("ack", "auto");
        transmitQuietly("SUBSCRIBE", headers, "");
    }

    public void addErrorListener(Listener listener) {
        errorListeners.add(listener);
    }

    public void begin() throws IOException {
        transaction.set("tx-" + UUID.randomUUID());
        transmit("BEGIN", txHeaders(), "");
    }

    public void commit() throws IOException {
        if (transaction.get() != null) {
            transmit("COMMIT", txHeaders(), "");
            transaction.remove();
        }
    }

    public void abort() throws IOException {
        if (transaction.get() != null) {
            transmit("ABORT", txHeaders(), "");
            transaction.remove();
        }
    }

    public void send(String destination, String body, Map headers) throws IOException {
        Map<String, String> frameHeaders = new HashMap<>(txHeaders());
        if (headers != null) {
            for (Object e : headers.entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                frameHeaders.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        frameHeaders.put("destination", destination);
        transmit("SEND", frameHeaders, body);
    }

    private Map<String, String> txHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (transaction.get() != null) {
            headers.put("transaction", transaction.get());
        }
        return headers;
    }

    private void transmitQuietly(String command, Map<String, String> headers, String body) {
        try {
            transmit(command, headers, body);
        } catch (IOException e) {
            connected = false;
        }
    }

    /** Writes COMMAND, the header lines, an empty line, the body and NUL. */
    private synchronized void transmit(String command, Map<String, String> headers, String body) throws IOException {
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> h : headers.entrySet()) {
            frame.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        frame.append('\n').append(body).append('\0');
        try {
            out.write(frame.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            connected = false;
            throw e;
        }
    }

    private void read() {
        try {
            Frame frame;
            while ((frame = receive()) != null) {
                List<Listener> targets = null;
                if ("MESSAGE".equals(frame.command)) {
                    targets = listeners.get(frame.headers.get("destination"));
                } else if ("ERROR".equals(frame.command)) {
                    targets = errorListeners;
                }
                if (targets != null) {
                    for (Listener l : targets) {
                        l.message(frame.headers, frame.body);
                    }
                }
            }
        } catch (IOException e) {
            // connection lost
        } finally {
            connected = false;
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Reads one frame; null at end of stream. The body ends at content-length bytes, else at NUL. */
    private Frame receive() throws IOException {
        String command;
        do {
            command = line();
            if (command == null) {
                return null;
            }
        } while (command.isEmpty());
        Frame frame = new Frame(command);
        String line;
        while ((line = line()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                frame.headers.putIfAbsent(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = frame.headers.get("content-length");
        if (length != null) {
            byte[] bytes = in.readNBytes(Integer.parseInt(length.trim()));
            body.write(bytes);
            in.read();
        } else {
            int b;
            while ((b = in.read()) > 0) {
                body.write(b);
            }
        }
        frame.body = body.toString(StandardCharsets.UTF_8);
        return frame;
    }

    /** One line without its end (LF or CRLF); null at end of stream. */
    private String line() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        String s = line.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static final class Frame {
        final String command;
        final Map<String, String> headers = new HashMap<>();
        String body;

        Frame(String command) {
            this.command = command;
        }
    }
}
