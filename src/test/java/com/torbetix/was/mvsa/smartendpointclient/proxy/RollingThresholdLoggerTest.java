/*
 * Feeds success and failure reports for one connected loopback socket into a
 * RollingThresholdLogger with a 60000 ms window and a threshold of 50, then counts WARN lines that
 * mention Passed threshold and the target address in the current rolling log file. With 1 failure
 * in 3 reports the share is 33% and no warning appears; with 2 in 4 it is 50% and exactly one
 * appears. Reports with a null socket must add nothing.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.utility.LogUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RollingThresholdLoggerTest {

	@Test
	void warnsOnlyOnceTheFailureShareReachesTheThreshold() throws Exception {
		RollingThresholdLogger thresholdLogger = new RollingThresholdLogger(60000L, 50,
				SecureLogger.getLogger(RollingThresholdLoggerTest.class));
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
				Socket target = new Socket(server.getInetAddress(), server.getLocalPort())) {
			String targetAddress = "127.0.0.1:" + server.getLocalPort();

			thresholdLogger.reportSuccess(target);
			thresholdLogger.reportSuccess(target);
			thresholdLogger.reportFailure(target);
			assertEquals(0, warnings(targetAddress), "1 failure in 3 is under 50%");

			thresholdLogger.reportFailure(target);
			assertEquals(1, warnings(targetAddress), "2 failures in 4 reach 50%");

			thresholdLogger.reportSuccess(null);
			thresholdLogger.reportFailure(null);
			assertEquals(1, warnings(targetAddress), "no target socket, nothing recorded");
		}
	}

	private static long warnings(String targetAddress) throws Exception {
		// The address filter includes the server's port, so warnings about other targets in the
		// same log file are not counted.
		return Files.readAllLines(Path.of(LogUtil.getRollingFileAppender().getFileName())).stream()
				.filter(line -> line.contains("WARN") && line.contains("Passed threshold") && line.contains(targetAddress))
				.count();
	}
}
