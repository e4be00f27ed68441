/*
 * Starts an EndpointLauncher with the plain test token and checks that a GET to a TestGateway
 * target comes back with the target's answer through the local tunnel, while the gateway's
 * endpoint list never gains an entry with that token. The finally block stops both launcher and
 * target even when an assertion fails.
 */
package com.torbetix.was.mvsa.smartendpointclient.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torbetix.was.mvsa.smartendpointclient.TestGateway;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

class LocalTestTunnelTest {

	@Test
	void theTestTokenOpensALocalTunnelWithoutRegistering() throws Exception {
		EndpointLauncher launcher = new EndpointLauncher(TestGateway.config(ConfigData.TEST_TOKEN));
		HttpServer target = TestGateway.target(new ConcurrentLinkedQueue<>());
		try {
			launcher.start();

			String answer = TestGateway.httpGet(target.getAddress(), "/local");

			assertTrue(answer.endsWith("target answer for /local"), answer);
			assertTrue(TestGateway.call("GET", "/stub/tunnels").get("endpoints").findValues("token").stream()
					.noneMatch(token -> token.asText().equals(ConfigData.TEST_TOKEN)), "no registration");
		} finally {
			launcher.stop();
			target.stop(0);
		}
	}
}
