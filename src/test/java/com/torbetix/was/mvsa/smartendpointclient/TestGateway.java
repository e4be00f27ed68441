package com.torbetix.was.mvsa.smartendpointclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigLoader;
import com.torbetix.was.mvsa.smartendpointclient.config.VersionData;
import com.sun.net.httpserver.HttpServer;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ThresholdLoggerFactory;

import gatewaystub.GatewayStub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * The gateway stand-in (stubs/), started once per test JVM, and what tests need to drive it: the
 * endpoint's configuration for it, its /stub routes and requests through its scanner port.
 */
public final class TestGateway {

	/**
	 * Shared by all tests in the JVM, and created on first use under the class lock.
	 */
	private static GatewayStub stub;
	private static final ObjectMapper JSON = new ObjectMapper();

	private TestGateway() {
	}

	public static synchronized GatewayStub stub() throws Exception {
		if (stub == null) {
			stub = GatewayStub.start(0, 0);
			// Set JVM-wide so the endpoint's and the test's TLS clients trust the stub's
			// certificate. This must happen before the first TLS connection, since the default SSL
			// context reads these properties only once.
			System.setProperty("javax.net.ssl.trustStore", stub.truststore().toString());
			System.setProperty("javax.net.ssl.trustStorePassword", GatewayStub.STORE_PASSWORD);
		}
		return stub;
	}

	/** The shipped configuration, pointed at the stand-in, with the threshold logger it needs. */
	public static ConfigData config(String token) throws Exception {
		ConfigData configData = new ConfigData();
		ConfigLoader.loadConfig(configData);
		// Only the token, gateway and websocket URI change; everything else comes from the shipped
		// configuration.
		configData.setToken(token);
		configData.setGateway("localhost:" + stub().tlsPort());
		configData.setWsURI(new URI("wss://localhost:" + stub().tlsPort() + configData.getWsEndpoint()));
		VersionData versionData = new VersionData();
		ConfigLoader.loadVersion(versionData);
		configData.setVersion(versionData.getVersion());
		// Initialized as in EndpointLauncher.loadConfiguration. SocketThreadPool is not
		// initialized here, so it takes its default size on first use.
		ThresholdLoggerFactory.initializeInstance(configData);
		return configData;
	}

	/** Calls one of the stand-in's routes and returns its JSON answer. */
	public static JsonNode call(String method, String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(new URI("https://localhost:" + stub().tlsPort() + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).build();
		// HttpClient is AutoCloseable only from Java 21 on.
		try (HttpClient client = HttpClient.newHttpClient()) {
			return JSON.readTree(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
		}
	}

	/** The stand-in's record of one tunnel. */
	public static JsonNode tunnel(String ref) throws Exception {
		for (JsonNode tunnel : call("GET", "/stub/tunnels").get("tunnels")) {
			if (tunnel.get("ref_id").asText().equals(ref)) {
				return tunnel;
			}
		}
		// Returns null when the stub has no tunnel with that ref_id.
		return null;
	}

	/** Sends the request to host:port as the scanner does, through the stand-in's scanner port. */
	public static String scannerRequest(InetSocketAddress target, String request) throws Exception {
		SocketAddress scanner = new InetSocketAddress("127.0.0.1", stub().scannerPort());
		// A SOCKS socket: connect asks the scanner port to reach the target.
		try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, scanner))) {
			// A 20-second limit on both the connect and each read, so a stuck tunnel fails the
			// test instead of hanging it.
			socket.setSoTimeout(20000);
			socket.connect(target, 20000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			try (InputStream in = socket.getInputStream()) {
				// readAllBytes returns only once the other side closes the connection.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	public static String httpGet(InetSocketAddress target, String path) throws Exception {
		// HTTP/1.0, so the target closes the connection after its answer and the read ends.
		return scannerRequest(target, "GET " + path + " HTTP/1.0\r\nHost: " + target.getHostString() + "\r\n\r\n");
	}

	/** Polls until the condition gives a value other than null or false. */
	public static <T> T await(String what, int seconds, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			T value = condition.call();
			// Any other value, including 0 or an empty list, counts as done.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(200);
		}
		// Exceptions from the condition propagate at once; only a timeout produces this error.
		throw new AssertionError("Timed out waiting for " + what);
	}

	/** A local HTTP server, the target in the customer's network, answering every path with its path. */
	public static HttpServer target(Collection<String> requestedPaths) throws IOException {
		// Port 0 lets the system pick a free port, which getAddress returns.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Called on the server's threads, so the collection must allow concurrent adds.
			requestedPaths.add(exchange.getRequestURI().getPath());
			byte[] body = ("target answer for " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			// A fixed length gives the answer a Content-Length, so it is not sent chunked.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
