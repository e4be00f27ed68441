/*
 * Checks that CR and LF reach the rolling log file and stderr only as escaped text. The first test
 * logs a value through each path it can take: message, argument and nested exception chain. It
 * then reads the file back, and a unique marker picks its own lines out of whatever else the file
 * holds.
 */
package com.torbetix.security.logging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.was.mvsa.smartendpointclient.utility.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class SecureLoggerTest {

	@Test
	void crLfInMessageArgumentAndExceptionIsWrittenEscaped() throws Exception {
		SecureLogger logger = SecureLogger.getLogger(SecureLoggerTest.class);
		String marker = "marker-" + System.nanoTime();

		logger.info(marker + " message\nFORGED line");
		logger.warn(marker + " tunnel {}", "ref\r\nFORGED line");
		logger.error(marker + " failed", new IllegalStateException("outer\nFORGED line",
				new IllegalArgumentException("cause\r\nFORGED line")));

		// Reads the file named by the configured RollingFile appender, so this test needs a log4j2
		// configuration that has one.
		List<String> lines = Files.readAllLines(Path.of(LogUtil.getRollingFileAppender().getFileName()));
		assertTrue(lines.stream().anyMatch(l -> l.endsWith(marker + " message\\nFORGED line")));
		assertTrue(lines.stream().anyMatch(l -> l.endsWith(marker + " tunnel ref\\r\\nFORGED line")));
		assertTrue(lines.stream().anyMatch(l -> l.contains("outer\\nFORGED line")));
		assertTrue(lines.stream().anyMatch(l -> l.contains("cause\\r\\nFORGED line")));
		// A line starting with FORGED would mean a raw newline split a logged value.
		assertFalse(lines.stream().anyMatch(l -> l.startsWith("FORGED")), "a forged line in the log");
	}

	@Test
	void printStackTraceWritesOnlyTheEscapedTrace() {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// stderr is swapped and then restored in finally, so a failure here cannot leave other
		// tests writing into the capture.
		System.setErr(new PrintStream(captured, true));
		try {
			new SecureExceptionWrapper(new IllegalStateException("outer\nFORGED line")).printStackTrace();
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().contains("outer\\nFORGED line"));
		assertFalse(captured.toString().lines().anyMatch(l -> l.startsWith("FORGED")), "a forged line on stderr");
	}
}
