/*
 * STAND-IN for the gateway, which this project does not contain and can't reach: its REST API
 * (GMS) and its websocket endpoint, both on one TLS port, plus the scanner's side of the tunnels.
 * It is written from what the smart endpoint sends and expects (shared/GATEWAY.md); every answer
 * is computed from what the endpoint sent and what this stand-in holds. Not a part of the product.
 */
package gatewaystub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GatewayStub {

    public static final int DEFAULT_TLS_PORT = 8443;
    public static final int DEFAULT_SCANNER_PORT = 9050;
    public static final String STORE_PASSWORD = "changeit";

    private static final String SCHEME = "TORBETIX-HMAC-SHA256";
    private static final long MAX_SIGNATURE_AGE_SEC = 300;
    private static final int DIAGNOSTIC_SOCKET_ID = -999;
    private static final byte[] CLOSE_CODE = {(byte) 0xee, (byte) 0xee, (byte) 0xee, (byte) 0xee};
    private static final String[] REPORTED_FIELDS = {"actual_start_ts", "actual_end_ts", "reason",
            "total_kb_processed", "success_count", "error_received_count", "error_sent_count"};

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    /** Tokens whose last signed call had a key that did not match: they may register again. */
    private final Set<String> keyMismatches = ConcurrentHashMap.newKeySet();
    private final Map<String, ObjectNode> tunnels = new ConcurrentHashMap<>();
    /** Websocket connections that carry a tunnel, with its ref ("" for a test token's local tunnel), newest last. */
    private final Map<WebSocketChannel, String> tunnelOfChannel = new ConcurrentHashMap<>();
    private final Deque<WebSocketChannel> openedChannels = new ConcurrentLinkedDeque<>();
    private final Map<WebSocketChannel, Boolean> diagnosticChannels = new ConcurrentHashMap<>();
    private final Map<Integer, ScannerConnection> scannerConnections = new ConcurrentHashMap<>();
    private final AtomicInteger nextSocketId = new AtomicInteger();
    private final AtomicInteger nextId = new AtomicInteger();
    private volatile String lastToken;

    private Undertow server;
    private ServerSocket scannerServer;
    private Path truststore;

    private static final class Endpoint {
        private final int id;
        private final String apiKey;
        private volatile String version;

        private Endpoint(int id, String apiKey, String version) {
            this.id = id;
            this.apiKey = apiKey;
            this.version = version;
        }
    }

    public static void main(String[] args) throws Exception {
        int tlsPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_TLS_PORT;
        int scannerPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_SCANNER_PORT;
        GatewayStub stub = start(tlsPort, scannerPort);
        System.out.println("Gateway stand-in: HTTPS and WSS on localhost:" + stub.tlsPort()
                + ", scanner port 127.0.0.1:" + stub.scannerPort());
        System.out.println("Truststore: " + stub.truststore() + " (password " + STORE_PASSWORD + ")");
    }

    /** Starts the stand-in; a port of 0 takes a free one. */
    public static GatewayStub start(int tlsPort, int scannerPort) throws Exception {
        GatewayStub stub = new GatewayStub();
        SSLContext sslContext = stub.createCertificate();
        stub.server = Undertow.builder()
                .addHttpsListener(tlsPort, "127.0.0.1", sslContext)
                .setHandler(Handlers.websocket(stub::onConnect, stub::handleRest))
                .build();
        stub.server.start();
        stub.scannerServer = new ServerSocket(scannerPort, 50, InetAddress.getLoopbackAddress());
        Thread.ofPlatform().name("scanner-accept").start(stub::acceptScannerConnections);
        return stub;
    }

    public int tlsPort() {
        return ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    public int scannerPort() {
        return scannerServer.getLocalPort();
    }

    public Path truststore() {
        return truststore;
    }

    public void stop() throws IOException {
        scannerServer.close();
        server.stop();
    }

    /** A self-signed certificate for localhost made with keytool, and a truststore holding it. */
    private SSLContext createCertificate() throws Exception {
        Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "gateway-stub"));
        Path keystore = dir.resolve("keystore.p12");
        truststore = dir.resolve("truststore.p12");
        Files.deleteIfExists(keystore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("gateway", keys.getCertificate("gateway"));
        try (OutputStream out = Files.newOutputStream(truststore)) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- REST

    private record Reply(int status, Object body) {
    }

    private void handleRest(HttpServerExchange exchange) throws Exception {
        if (exchange.isInIoThread()) {
            exchange.dispatch(this::handleRest);
            return;
        }
        exchange.startBlocking();
        String body = new String(exchange.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod().toString();
        List<String> path = Arrays.stream(exchange.getRequestPath().split("/")).filter(s -> !s.isEmpty()).toList();
        Reply reply;
        try {
            reply = route(exchange, method, path, body);
        } catch (Exception e) {
            log("error answering " + method + " " + exchange.getRequestURI() + ": " + e);
            reply = error(500, e.toString());
        }
        exchange.setStatusCode(reply.status());
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
        exchange.getResponseSender().send(json.writeValueAsString(reply.body()));
    }

    private Reply route(HttpServerExchange exchange, String method, List<String> path, String body) throws Exception {
        int size = path.size();
        if (size == 1 && path.get(0).equals("health") && method.equals("GET")) {
            return new Reply(200, Map.of("status", "ok"));
        }
        if (size >= 2 && path.get(0).equals("stub") && path.get(1).equals("tunnels")) {
            return routeStub(exchange, method, path);
        }
        if (size == 0) {
            return error(404, "not found");
        }
        String token = path.get(0);
        String authorization = exchange.getRequestHeaders().getFirst(Headers.AUTHORIZATION);
        if (size == 1 && method.equals("PUT") && authorization == null) {
            return register(token, body);
        }
        String signedPath = exchange.getRequestURI()
                + (exchange.getQueryString().isEmpty() ? "" : "?" + exchange.getQueryString());
        if (!verifySignature(token, method, signedPath, authorization)) {
            if (endpoints.containsKey(token)) {
                keyMismatches.add(token);
            }
            log("401 for " + method + " " + signedPath);
            return error(401, "unauthorized");
        }
        Endpoint endpoint = endpoints.get(token);
        if (size == 1 && method.equals("PUT")) {
            endpoint.version = json.readTree(body).path("version").asText(null);
            lastToken = token;
            log("endpoint " + token + " started with its saved key, version " + endpoint.version);
            return new Reply(200, Map.of("status", "ok"));
        }
        if (size == 2 && path.get(1).equals("tunnels") && method.equals("GET")) {
            ArrayNode list = json.createArrayNode();
            tunnels.values().stream().filter(t -> t.path("token").asText().equals(token)).forEach(list::add);
            return new Reply(200, list);
        }
        if (size == 3 && path.get(1).equals("tunnels")) {
            ObjectNode tunnel = tunnels.get(path.get(2));
            if (tunnel == null || !tunnel.path("token").asText().equals(token)) {
                return error(404, "no such tunnel");
            }
            if (method.equals("GET")) {
                return new Reply(200, tunnel);
            }
            if (method.equals("PATCH")) {
                return new Reply(200, report(tunnel, json.readTree(body)));
            }
        }
        return error(404, "not found");
    }

    private Reply register(String token, String body) throws Exception {
        String apiKey = HexFormat.of().formatHex(randomBytes(24));
        String version = json.readTree(body.isEmpty() ? "{}" : body).path("version").asText(null);
        Endpoint endpoint = new Endpoint(nextId.incrementAndGet(), apiKey, version);
        boolean again = keyMismatches.remove(token);
        if (!again && endpoints.putIfAbsent(token, endpoint) != null) {
            log("409 for " + token + ": endpoint already registered");
            return error(409, "endpoint already registered");
        }
        endpoints.put(token, endpoint);
        lastToken = token;
        log((again ? "registered endpoint again after a key mismatch: " : "registered endpoint ") + token + " version " + version);
        return new Reply(200, Map.of("api_key", apiKey));
    }

    private synchronized ObjectNode report(ObjectNode tunnel, JsonNode reported) {
        for (String field : REPORTED_FIELDS) {
            if (reported.has(field)) {
                tunnel.set(field, reported.get(field));
            }
        }
        tunnel.put("modified_ts", now());
        tunnel.put("status", !tunnel.path("actual_end_ts").isNull() ? "closed"
                : !tunnel.path("actual_start_ts").isNull() ? "open" : "requested");
        log("tunnel " + tunnel.get("ref_id").asText() + " reported: " + tunnel.get("status").asText()
                + (tunnel.path("reason").isNull() ? "" : ", reason " + tunnel.get("reason").asText()));
        return tunnel;
    }

    private Reply routeStub(HttpServerExchange exchange, String method, List<String> path) {
        Map<String, Deque<String>> query = exchange.getQueryParameters();
        if (path.size() == 2 && method.equals("GET")) {
            ObjectNode all = json.createObjectNode();
            ArrayNode registered = all.putArray("endpoints");
            endpoints.forEach((token, e) -> registered.addObject().put("token", token).put("id", e.id)
                    .put("version", e.version));
            tunnels.values().forEach(all.putArray("tunnels")::add);
            return new Reply(200, all);
        }
        if (path.size() == 2 && method.equals("POST")) {
            String token = lastToken;
            if (token == null) {
                return error(409, "no endpoint has registered");
            }
            String type = query.containsKey("type") ? query.get("type").getFirst() : "scanner";
            long seconds = query.containsKey("seconds") ? Long.parseLong(query.get("seconds").getFirst()) : 3600;
            return new Reply(200, createTunnel(token, type, seconds));
        }
        ObjectNode tunnel = path.size() == 4 ? tunnels.get(path.get(2)) : null;
        if (tunnel == null || !method.equals("POST")) {
            return error(404, "no such tunnel");
        }
        if (path.get(3).equals("close")) {
            int flag = query.containsKey("flag") ? Integer.parseInt(query.get("flag").getFirst()) : 1;
            tunnel.put("force_close", flag);
            log("tunnel " + path.get(2) + " force_close=" + flag);
            return new Reply(200, tunnel);
        }
        if (path.get(3).equals("drop")) {
            Integer code = query.containsKey("code") ? Integer.valueOf(query.get("code").getFirst()) : null;
            return new Reply(200, Map.of("dropped", drop(path.get(2), code)));
        }
        return error(404, "not found");
    }

    private ObjectNode createTunnel(String token, String type, long seconds) {
        Instant start = Instant.now();
        ObjectNode tunnel = json.createObjectNode();
        String ref = HexFormat.of().formatHex(randomBytes(6));
        tunnel.put("id", nextId.incrementAndGet()).put("endpoint_id", endpoints.get(token).id).put("ref_id", ref)
                .put("tunnel_type", type).putNull("reason")
                .put("requested_start_ts", rfc1123(start)).put("requested_end_ts", rfc1123(start.plusSeconds(seconds)))
                .putNull("actual_start_ts").putNull("actual_end_ts")
                .put("insert_ts", rfc1123(start)).put("modified_ts", rfc1123(start))
                .put("status", "requested").put("force_close", 0).put("total_kb_processed", 0)
                .put("success_count", 0).put("error_received_count", 0).put("error_sent_count", 0)
                .put("token", token);
        tunnels.put(ref, tunnel);
        log("tunnel " + ref + " (" + type + ", " + seconds + " s) requested for " + token);
        return tunnel;
    }

    private int drop(String ref, Integer code) {
        int dropped = 0;
        for (Map.Entry<WebSocketChannel, String> entry : tunnelOfChannel.entrySet()) {
            if (entry.getValue().equals(ref)) {
                WebSocketChannel channel = entry.getKey();
                if (code != null) {
                    WebSockets.sendClose(code, "dropped by the gateway stand-in", channel, null);
                } else {
                    closeQuietly(channel);
                }
                dropped++;
            }
        }
        log("tunnel " + ref + " dropped " + (code != null ? "with code " + code : "without a close frame"));
        return dropped;
    }

    private boolean verifySignature(String token, String method, String path, String authorization) {
        Endpoint endpoint = endpoints.get(token);
        if (endpoint == null || authorization == null || !authorization.startsWith(SCHEME + " ")) {
            return false;
        }
        String[] fields = authorization.substring(SCHEME.length() + 1).split(":", 3);
        if (fields.length != 3 || !fields[0].equals(token.replace("-", ""))) {
            return false;
        }
        try {
            if (Math.abs(Instant.now().getEpochSecond() - Long.parseLong(fields[1])) > MAX_SIGNATURE_AGE_SEC) {
                return false;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(endpoint.apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((method + "\n" + path + "\n" + fields[1]).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(fields[2]));
        } catch (Exception e) {
            return false;
        }
    }

    private Reply error(int status, String message) {
        return new Reply(status, Map.of("error", message));
    }

    // ---------------------------------------------------------------- websocket

    private void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                GatewayStub.this.onText(ch, message.getData());
            }

            @Override
            protected void onFullBinaryMessage(WebSocketChannel ch, BufferedBinaryMessage message) {
                try {
                    GatewayStub.this.onBinary(ch, WebSockets.mergeBuffers(message.getData().getResource()));
                } finally {
                    message.getData().free();
                }
            }
        });
        channel.addCloseTask(this::onClosed);
        channel.resumeReceives();
    }

    private void onText(WebSocketChannel channel, String message) {
        if (message.isEmpty()) {
            log("websocket opened without a tunnel (test token)");
            openTunnel(channel, "");
        } else if (message.startsWith("DIAGNOSE")) {
            log("diagnostic websocket opened");
            diagnosticChannels.put(channel, true);
            WebSockets.sendText("OPENED", channel, null);
        } else if (message.startsWith("OPEN,")) {
            String[] parts = message.split(",", 4);
            if (parts.length == 4 && parts[3].startsWith("auth:") && isSignedOpen(parts)) {
                log("tunnel " + parts[2] + " opened by " + parts[1]);
                openTunnel(channel, parts[2]);
            } else {
                log("refused OPEN command: " + String.join(",", Arrays.copyOf(parts, Math.min(parts.length, 3))));
                WebSockets.sendClose(1008, "bad signature", channel, null);
            }
        } else {
            log("unknown command: " + message);
        }
    }

    private boolean isSignedOpen(String[] parts) {
        String token = parts[1];
        String ref = parts[2];
        ObjectNode tunnel = tunnels.get(ref);
        if (tunnel == null || !tunnel.path("token").asText().equals(token)) {
            return false;
        }
        try {
            String authorization = new String(Base64.getUrlDecoder().decode(parts[3].substring(5)), StandardCharsets.UTF_8);
            String command = "OPEN," + token + "," + ref;
            String path = "/" + token + "/tunnels/" + ref + "/wsscmd/"
                    + Base64.getUrlEncoder().encodeToString(command.getBytes(StandardCharsets.UTF_8));
            return verifySignature(token, "GET", path, authorization);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void openTunnel(WebSocketChannel channel, String ref) {
        tunnelOfChannel.put(channel, ref);
        openedChannels.addLast(channel);
        WebSockets.sendText("OPENED", channel, null);
    }

    private void onBinary(WebSocketChannel channel, ByteBuffer frame) {
        if (frame.remaining() < 4) {
            return;
        }
        int socketId = frame.getInt();
        byte[] payload = new byte[frame.remaining()];
        frame.get(payload);
        if (socketId == DIAGNOSTIC_SOCKET_ID && diagnosticChannels.containsKey(channel)) {
            CRC32 crc = new CRC32();
            crc.update(payload);
            WebSockets.sendText("DIAGNOSE," + crc.getValue(), channel, null);
            return;
        }
        ScannerConnection connection = scannerConnections.get(socketId);
        if (connection == null) {
            return;
        }
        if (Arrays.equals(payload, CLOSE_CODE)) {
            connection.close();
        } else {
            connection.write(payload);
        }
    }

    private void onClosed(WebSocketChannel channel) {
        String ref = tunnelOfChannel.remove(channel);
        openedChannels.remove(channel);
        diagnosticChannels.remove(channel);
        if (ref != null) {
            log("websocket of tunnel " + (ref.isEmpty() ? "(test token)" : ref) + " closed");
        }
        scannerConnections.values().stream().filter(c -> c.channel == channel).forEach(ScannerConnection::close);
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            // already closed
        }
    }

    // ---------------------------------------------------------------- scanner side

    private void acceptScannerConnections() {
        while (!scannerServer.isClosed()) {
            try {
                Socket socket = scannerServer.accept();
                Thread.ofVirtual().start(() -> relay(socket));
            } catch (IOException e) {
                if (!scannerServer.isClosed()) {
                    log("scanner port: " + e);
                }
            }
        }
    }

    /** Relays one scanner connection, under a new socket id, over the newest open tunnel. */
    private void relay(Socket socket) {
        WebSocketChannel channel = null;
        for (Iterator<WebSocketChannel> it = openedChannels.descendingIterator(); it.hasNext() && channel == null; ) {
            WebSocketChannel candidate = it.next();
            channel = candidate.isOpen() ? candidate : null;
        }
        if (channel == null) {
            log("scanner connection refused: no tunnel is open");
            closeQuietly(socket);
            return;
        }
        ScannerConnection connection = new ScannerConnection(nextSocketId.incrementAndGet(), socket, channel);
        scannerConnections.put(connection.socketId, connection);
        byte[] buffer = new byte[16 * 1024];
        try (InputStream in = socket.getInputStream()) {
            int count;
            while ((count = in.read(buffer)) > 0) {
                ByteBuffer frame = ByteBuffer.allocate(4 + count).putInt(connection.socketId).put(buffer, 0, count).flip();
                WebSockets.sendBinaryBlocking(frame, channel);
            }
        } catch (IOException e) {
            // the connection or the tunnel ended
        } finally {
            connection.close();
        }
    }

    private final class ScannerConnection {
        private final int socketId;
        private final Socket socket;
        private final WebSocketChannel channel;
        private final ExecutorService writer = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());

        private ScannerConnection(int socketId, Socket socket, WebSocketChannel channel) {
            this.socketId = socketId;
            this.socket = socket;
            this.channel = channel;
        }

        private void write(byte[] payload) {
            writer.execute(() -> {
                try {
                    socket.getOutputStream().write(payload);
                } catch (IOException e) {
                    closeQuietly(socket);
                }
            });
        }

        /** Closes after the writes already queued. */
        private void close() {
            if (scannerConnections.remove(socketId, this)) {
                writer.execute(() -> closeQuietly(socket));
                writer.shutdown();
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String rfc1123(Instant instant) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(instant.atZone(ZoneOffset.UTC));
    }

    private static String now() {
        return rfc1123(Instant.now());
    }

    private static void log(String message) {
        System.out.println(Instant.now() + " [gateway stand-in] " + message);
    }
}
