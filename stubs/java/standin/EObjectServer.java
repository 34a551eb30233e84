/*
 * Stand-in for the e-object server, the platform that provisions and commands gateways: a small
 * REST server on 127.0.0.1 serving the routes the agent calls (EObjectServiceCaller). It asks
 * for Basic credentials like the real server, keeps the gateways, statuses and attributes it is
 * sent, and records every call so that a run or a test can show it.
 * Run: java standin.EObjectServer <port>   (each call is printed on stdout)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EObjectServer {

    public static final String VERSION = "1.0";

    /** A request as the server received it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final String body;
        public final String login;

        Call(String method, String path, String body, String login) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.login = login;
        }

        /** Path segments after the given prefix, URL-decoded. */
        public String[] args(String prefix) {
            String[] parts = path.substring(prefix.length()).split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            }
            return parts;
        }

        @Override
        public String toString() {
            return method + " " + path + " (login=" + login + ")" + (body.isEmpty() ? "" : "\n" + body);
        }
    }

    /** Answer of a route: status, content type and body. */
    public static final class Reply {
        final int status;
        final String contentType;
        final String body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply ok(String body) {
            return new Reply(200, "text/plain", body);
        }
    }

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    private static final class Entry {
        final String method;
        final String prefix;
        final Route route;

        Entry(String method, String prefix, Route route) {
            this.method = method;
            this.prefix = prefix;
            this.route = route;
        }
    }

    private final HttpServer server;
    private final List<Entry> routes = new ArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, String> gateways = new ConcurrentHashMap<>();
    private final Map<String, String> statuses = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> attributes = new ConcurrentHashMap<>();
    private boolean print;

    /** @param port 0 for a free port */
    public EObjectServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);

        addRoute("GET", "/api/e-object/version", c -> Reply.ok(VERSION));
        addRoute("GET", "/api/e-object/time", c -> Reply.ok(now()));
        addRoute("POST", "/api/provisioning/basic/provision", this::storeGateway);
        addRoute("POST", "/api/e-object/updateGatewayWithXML", this::storeGateway);
        addRoute("GET", "/api/e-object/updateDeviceAttributes/", c -> {
            // {id}/{group}/{name}/{value}
            String[] a = c.args("/api/e-object/updateDeviceAttributes/");
            attributes.computeIfAbsent(a[0], k -> new ConcurrentHashMap<>()).put(a[1] + "/" + a[2], a.length > 3 ? a[3] : "");
            return Reply.ok("");
        });
        addRoute("POST", "/api/e-object/upgradeGateway/", c -> {
            String[] a = c.args("/api/e-object/upgradeGateway/");
            statuses.put(a[0], a[1]);
            return Reply.ok("");
        });
        addRoute("GET", "/api/gateway/get/", c -> {
            String xml = gateways.get(c.args("/api/gateway/get/")[0]);
            return xml == null ? new Reply(404, "text/plain", "gateway not found") : new Reply(200, "text/xml", xml);
        });
    }

    /** Adds a route; the first route whose method matches and whose prefix starts the path answers. */
    public final void addRoute(String method, String pathPrefix, Route route) {
        routes.add(new Entry(method, pathPrefix, route));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL, the value of server.eobject.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public List<Call> getCalls() {
        return calls;
    }

    /** Calls with this method whose path starts with the prefix. */
    public List<Call> getCalls(String method, String pathPrefix) {
        List<Call> result = new ArrayList<>();
        for (Call c : calls) {
            if (c.method.equals(method) && c.path.startsWith(pathPrefix)) {
                result.add(c);
            }
        }
        return result;
    }

    /** Last gateway XML provisioned or updated under this id. */
    public String getGateway(String id) {
        return gateways.get(id);
    }

    /** Last status set through upgradeGateway. */
    public String getStatus(String id) {
        return statuses.get(id);
    }

    /** Attributes set through updateDeviceAttributes, keyed "group/name". */
    public Map<String, String> getAttributes(String id) {
        return attributes.getOrDefault(id, Map.of());
    }

    private Reply storeGateway(Call call) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(call.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        NodeList ids = root.getElementsByTagName("id");
        if (ids.getLength() == 0) {
            return new Reply(400, "text/plain", "gateway id missing");
        }
        gateways.put(ids.item(0).getTextContent().trim(), call.body);
        return Reply.ok("");
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String login = login(exchange.getRequestHeaders().getFirst("Authorization"));
            if (login == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"e-object\"");
                send(exchange, new Reply(401, "text/plain", "authentication required"));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), body, login);
            calls.add(call);
            if (print) {
                System.out.println(call);
            }
            Reply reply = new Reply(404, "text/plain", "no route");
            for (Entry e : routes) {
                if (e.method.equals(call.method) && call.path.startsWith(e.prefix)) {
                    try {
                        reply = e.route.handle(call);
                    } catch (Exception ex) {
                        reply = new Reply(400, "text/plain", ex.toString());
                    }
                    break;
                }
            }
            send(exchange, reply);
        } finally {
            exchange.close();
        }
    }

    private static String login(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : null;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        EObjectServer server = new EObjectServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.print = true;
        server.start();
        System.out.println("e-object server stand-in on " + server.getUrl());
    }
}
