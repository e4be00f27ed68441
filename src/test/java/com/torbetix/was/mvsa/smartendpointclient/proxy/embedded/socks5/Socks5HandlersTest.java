/*
 * Drives the SOCKS5 GreetingHandler and AddressHandler with hand-built byte messages. handle
 * parses a message and throws ProxyException on bad input, makeResponse builds the reply, and
 * AddressHandler.connect opens the socket, either directly or through an HTTP proxy with CONNECT.
 * Each handler keeps the outcome of handle and connect, so makeResponse after a failure carries
 * the matching reply code. A ConfigData loaded once by ConfigLoader serves every test that needs
 * no changed setting.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded.socks5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigLoader;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Socks5HandlersTest {

	private static ConfigData configData;

	@BeforeAll
	static void configuration() throws Exception {
		configData = new ConfigData();
		ConfigLoader.loadConfig(configData);
	}

	/**
	 * Takes ints so that values above 127, such as 0xFF, can be written; the cast keeps the low
	 * eight bits.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	@Test
	void greetingAcceptsNoAuthenticationOnly() throws Exception {
		GreetingHandler accepted = new GreetingHandler();
		// Version 5 offers two methods, 2 and 0; method 0, no authentication, is among them, so
		// the reply is 5 then 0.
		accepted.handle(bytes(5, 2, 2, 0));
		assertArrayEquals(bytes(5, 0), accepted.makeResponse());

		GreetingHandler passwordOnly = new GreetingHandler();
		// Only method 2 is offered, so handle throws and the reply carries 0xFF, no acceptable
		// method.
		assertThrows(ProxyException.class, () -> passwordOnly.handle(bytes(5, 1, 2)));
		assertArrayEquals(bytes(5, 0xFF), passwordOnly.makeResponse());

		GreetingHandler socks4 = new GreetingHandler();
		assertThrows(ProxyException.class, () -> socks4.handle(bytes(4, 1, 0)));
		// Three methods are announced but only one byte follows.
		assertThrows(ProxyException.class, () -> socks4.handle(bytes(5, 3, 0)), "fewer methods than announced");
	}

	@Test
	void addressTypesGiveTheRequestedHostAndPort() throws Exception {
		AddressHandler ipv4 = new AddressHandler(configData);
		// Version 5, command 1, a reserved zero, address type 1 and four IPv4 bytes, then the port
		// as two big-endian bytes; the reply echoes address and port after success code 0.
		ipv4.handle(bytes(5, 1, 0, 1, 10, 0, 0, 7, 0x1F, 0x90));
		assertEquals("10.0.0.7", ipv4.getRequestedHost());
		assertArrayEquals(bytes(5, 0, 0, 1, 10, 0, 0, 7, 0x1F, 0x90), ipv4.makeResponse());

		AddressHandler domain = new AddressHandler(configData);
		// Address type 3 carries a length byte, here 13, then the name localhost-ism.
		domain.handle(bytes(5, 1, 0, 3, 13, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', '-', 'i', 's', 'm', 0, 80));
		assertEquals("localhost-ism", domain.getRequestedHost());
		assertTrue(domain.isDseHost() && domain.isLocalAddress());

		AddressHandler ipv6 = new AddressHandler(configData);
		ipv6.handle(bytes(5, 1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 22));
		assertTrue(ipv6.isLocalAddress());
		// The reply is 4 header bytes, 16 address bytes and 2 port bytes, 22 in all.
		assertEquals(22, ipv6.makeResponse().length);
		assertEquals(SocksHandler.ADDRESS_IPV6, ipv6.makeResponse()[3]);
	}

	@Test
	void badRequestsGetTheirReplyCodes() {
		// In turn these are version 4, command 2, unknown address type 9, and an IPv4 address cut
		// to two bytes.
		assertReply(bytes(4, 1, 0, 1, 127, 0, 0, 1, 0, 80), SocksHandler.REPLY_FAILURE);
		assertReply(bytes(5, 2, 0, 1, 127, 0, 0, 1, 0, 80), SocksHandler.REPLY_UNSUPPORTED);
		assertReply(bytes(5, 1, 0, 9, 127, 0, 0, 1, 0, 80), SocksHandler.REPLY_BADHOST);
		assertReply(bytes(5, 1, 0, 1, 127, 0), SocksHandler.REPLY_BADHOST);
		assertThrows(ProxyException.class, () -> new AddressHandler(configData).handle(bytes(5, 1, 0, 1, 127, 0, 0, 1, 0)),
				"a port cut short");
	}

	private static void assertReply(byte[] request, int replyCode) {
		AddressHandler handler = new AddressHandler(configData);
		assertThrows(ProxyException.class, () -> handler.handle(request));
		byte[] reply = handler.makeResponse();
		// Each of these failure replies has the IPv4 shape, 4 + 4 + 2 = 10 bytes, with the code at
		// index 1.
		assertEquals(10, reply.length);
		assertEquals(replyCode, reply[1]);
	}

	@Test
	void aRefusedConnectIsRepliedRefusedAndAnAcceptedOneGivesTheBoundAddress() throws Exception {
		int closedPort;
		// The server is open while the first handler connects; once the try block closes it, the
		// same port refuses the second handler's connect.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = server.getLocalPort();
			AddressHandler accepted = new AddressHandler(configData);
			// The port is split into a high and a low byte; port 50000, for example, gives 195 and
			// 80.
			accepted.handle(bytes(5, 1, 0, 1, 127, 0, 0, 1, closedPort >> 8, closedPort & 0xFF));
			try (Socket socket = accepted.connect()) {
				byte[] reply = accepted.makeResponse();
				assertEquals(SocksHandler.REPLY_SUCCESS, reply[1]);
				// Bytes 8 and 9, read big-endian, must rebuild the local port of the socket that
				// connect returned.
				assertEquals(socket.getLocalPort(), ((reply[8] & 0xFF) << 8) | (reply[9] & 0xFF));
			}
		}

		AddressHandler refused = new AddressHandler(configData);
		refused.handle(bytes(5, 1, 0, 1, 127, 0, 0, 1, closedPort >> 8, closedPort & 0xFF));
		assertThrows(ProxyException.class, refused::connect);
		assertEquals(SocksHandler.REPLY_REFUSED, refused.makeResponse()[1]);
	}

	@Test
	void withHostResolutionOffTheHttpProxyGetsTheRequestedNameOrAddress() throws Exception {
		ConfigData proxied = new ConfigData();
		ConfigLoader.loadConfig(proxied);
		// With resolution off, the handler must hand the requested name to the proxy instead of
		// looking it up; the .invalid name could not be resolved in any case.
		proxied.setResolveHostUrls(false);
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The local server socket acts as the HTTP proxy, so each connect arrives at it as a
			// CONNECT request.
			proxied.getProxy().addTestProxyData("127.0.0.1", String.valueOf(proxy.getLocalPort()));

			assertEquals("CONNECT only-the-proxy-knows.invalid:80 HTTP/1.1", connectThrough(proxy, proxied,
					bytes(5, 1, 0, 3, 28, 'o', 'n', 'l', 'y', '-', 't', 'h', 'e', '-', 'p', 'r', 'o', 'x', 'y', '-', 'k', 'n', 'o',
							'w', 's', '.', 'i', 'n', 'v', 'a', 'l', 'i', 'd', 0, 80)));
			assertEquals("CONNECT 127.0.0.1:80 HTTP/1.1", connectThrough(proxy, proxied, bytes(5, 1, 0, 1, 127, 0, 0, 1, 0, 80)));
		}
	}

	/** Connects as the request asks and returns the request line that the proxy received. */
	private static String connectThrough(ServerSocket proxy, ConfigData proxied, byte[] request) throws Exception {
		// The proxy side runs asynchronously because connect blocks this thread until the proxy
		// answers.
		CompletableFuture<String> requestLine = CompletableFuture.supplyAsync(() -> {
			try (Socket accepted = proxy.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(accepted.getInputStream(), StandardCharsets.US_ASCII));
				String line = in.readLine();
				// Header lines are skipped up to the blank line that ends the request, after which
				// the 200 reply lets connect succeed.
				while (!in.readLine().isEmpty()) {
					// the request's headers
				}
				accepted.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return line;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		AddressHandler handler = new AddressHandler(proxied);
		handler.handle(request);
		try (Socket socket = handler.connect()) {
			assertEquals(SocksHandler.REPLY_SUCCESS, handler.makeResponse()[1]);
		}
		// get waits for the proxy task and rethrows, wrapped, any failure it had reading the
		// request.
		return requestLine.get();
	}
}
