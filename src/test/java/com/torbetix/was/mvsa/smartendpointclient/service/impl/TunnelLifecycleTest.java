/*
 * Runs one SmartEndpointServiceImpl for the whole class, with 1 s polling and a 1 s DSE inactivity
 * limit, plus a daemon thread that keeps taking requested tunnels from waitForRequestedTunnels and
 * opening them. Tests ask the TestGateway to request, close or drop tunnels, then poll the
 * gateway's tunnel record until a field such as actual_start_ts or reason is set, and send GETs to
 * a TestGateway target through the open tunnel. stopped is volatile so the loop sees the flag that
 * stopEndpoint sets.
 */
package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.torbetix.was.mvsa.smartendpointclient.TestGateway;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tunnels opened on the stand-in's request by the real service, as the launcher runs it. */
class TunnelLifecycleTest {

	private static SmartEndpointServiceImpl service;
	private static HttpServer target;
	private static volatile boolean stopped;

	@BeforeAll
	static void startEndpoint() throws Exception {
		SmartEndpointServiceImpl.TUNNELS_OPENED_POLLING_PERIOD_SEC = 1;
		SmartEndpointServiceImpl.TUNNELS_CLOSED_POLLING_PERIOD_SEC = 1;
		ConfigData configData = TestGateway.config("tunnels-" + System.nanoTime());
		configData.setDseInactivitySeconds(1);
		service = new SmartEndpointServiceImpl(configData);
		// initialize, validate and initializeProxy run in this order before any tunnel is opened.
		service.initialize();
		service.validate();
		service.initializeProxy();
		// A daemon thread does not keep the JVM alive; an exception ends the loop by being thrown
		// out of the thread.
		Thread.ofPlatform().daemon().start(() -> {
			try {
				while (!stopped) {
					List<Tunnel> tunnels = service.waitForRequestedTunnels();
					if (!tunnels.isEmpty()) {
						service.openTunnels(tunnels);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		target = TestGateway.target(new ConcurrentLinkedQueue<>());
	}

	@AfterAll
	static void stopEndpoint() {
		stopped = true;
		service.shutDown();
		target.stop(0);
	}

	private static String requestTunnel(String query) throws Exception {
		// A set actual_start_ts shows the endpoint has opened the tunnel, so callers can send
		// traffic right away.
		String ref = TestGateway.call("POST", "/stub/tunnels?" + query).get("ref_id").asText();
		awaitField(ref, "actual_start_ts");
		return ref;
	}

	private static String awaitField(String ref, String field) throws Exception {
		return TestGateway.await(ref + " " + field, 20, () -> {
			JsonNode value = TestGateway.tunnel(ref).get(field);
			// A JSON null counts as not yet set, so await keeps polling up to its limit of 20.
			return value.isNull() ? null : value.asText();
		});
	}

	@Test
	void aRequestedTunnelCarriesTheScannersRequestAndIsClosedWhenForced() throws Exception {
		String ref = requestTunnel("type=scanner");

		String answer = TestGateway.httpGet(target.getAddress(), "/page");
		assertEquals("HTTP/1.1 200 OK", answer.lines().findFirst().orElse(""));
		assertTrue(answer.endsWith("target answer for /page"));

		TestGateway.call("POST", "/stub/tunnels/" + ref + "/close?flag=1");
		assertEquals(Tunnel.REASON_FORCE, awaitField(ref, "reason"));
		// After the forced close, the same request must fail with an IOException.
		assertThrows(IOException.class, () -> TestGateway.httpGet(target.getAddress(), "/page"), "no tunnel carries it now");
	}

	@Test
	void theCloseReasonIsCompletedExpiredOrInactivity() throws Exception {
		String completed = requestTunnel("type=scanner");
		// The expiring tunnel is asked for 3 seconds of life, while the dse tunnel sees no traffic
		// and the 1 s inactivity limit closes it.
		String expiring = requestTunnel("type=scanner&seconds=3");
		String idle = requestTunnel("type=dse");

		TestGateway.call("POST", "/stub/tunnels/" + completed + "/close?flag=2");

		assertEquals(Tunnel.REASON_COMPLETED, awaitField(completed, "reason"));
		assertEquals(Tunnel.REASON_EXPIRATION, awaitField(expiring, "reason"));
		assertEquals(Tunnel.REASON_INACTIVITY, awaitField(idle, "reason"));
	}

	@Test
	void aDroppedTunnelIsReopenedAndOneClosedWithACodeIsReported() throws Exception {
		String ref = requestTunnel("type=scanner");
		String firstStart = TestGateway.tunnel(ref).get("actual_start_ts").asText();

		TestGateway.call("POST", "/stub/tunnels/" + ref + "/drop");
		// A dropped tunnel counts as reopened once its start time changes and a request through it
		// returns.
		TestGateway.await("reopened tunnel", 20, () -> !TestGateway.tunnel(ref).get("actual_start_ts").asText().equals(firstStart)
				&& TestGateway.httpGet(target.getAddress(), "/again").endsWith("/again"));
		assertNotEquals(firstStart, TestGateway.tunnel(ref).get("actual_start_ts").asText());

		TestGateway.call("POST", "/stub/tunnels/" + ref + "/drop?code=1011");
		// Dropping with code 1011 must report a reason formatted from REASON_SERVER_EXCEPTION and
		// that code.
		assertEquals(String.format(Tunnel.REASON_SERVER_EXCEPTION, 1011), awaitField(ref, "reason"));
	}
}
