/*
 * Stand-in for the message broker's HTTP REST bridge (http://<broker.url>:<http.rest.port>/<http.rest.path>/topic/...)
 * that HttpSender and HttpReceiver talk to. POST /<path>/topic/<destination> queues the body for that destination;
 * GET /<path>/topic/<destination> takes all queued bodies at once, joined by SEPARATOR, with the headers
 * number-of-message and seperate-message-string; 204 when none. Loopback only.
 * Run alone: java -cp target/classes:target/test-classes standin.RestBridge <port> [<path>]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RestBridge {

    /** Joins several messages in one GET answer; HttpReceiver splits on it as a regex, so it holds no regex metacharacter. */
    public static final String SEPARATOR = "--next-message--";

    private final String restPath;
    private final Map<String, Queue<String>> topics = new ConcurrentHashMap<>();
    private HttpServer server;

    public RestBridge(String restPath) {
        this.restPath = restPath;
    }

    /** Listens on 127.0.0.1:port (0 = a free port). */
    public RestBridge start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + restPath + "/topic/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a message for a destination, as a POST does. */
    public void post(String destination, String message) {
        topics.computeIfAbsent(destination, d -> new ConcurrentLinkedQueue<>()).add(message);
    }

    /** Takes the messages queued for a destination, as a GET does. */
    public List<String> take(String destination) {
        List<String> messages = new ArrayList<>();
        Queue<String> queue = topics.get(destination);
        String m;
        while (queue != null && (m = queue.poll()) != null) {
            messages.add(m);
        }
        return messages;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String destination = exchange.getRequestURI().getPath().substring(restPath.length() + 8);
        try {
            if (destination.isEmpty() || destination.contains("/")) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                post(destination, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                List<String> messages = take(destination);
                if (messages.isEmpty()) {
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    byte[] body = String.join(SEPARATOR, messages).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.getResponseHeaders().set("number-of-message", String.valueOf(messages.size()));
                    exchange.getResponseHeaders().set("seperate-message-string", SEPARATOR);
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        RestBridge bridge = new RestBridge(args.length > 1 ? args[1] : "jms-rest-bridge").start(Integer.parseInt(args[0]));
        System.out.println("REST bridge on 127.0.0.1:" + bridge.getPort() + "/" + bridge.restPath + "/topic/");
    }
}
