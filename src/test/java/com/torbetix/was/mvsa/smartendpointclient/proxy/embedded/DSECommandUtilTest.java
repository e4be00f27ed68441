/*
 * Parses raw request bytes into DSECommand objects and maps log numbers to log file names, using
 * only static methods of DSECommandUtil and the current rolling log file name.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torbetix.was.mvsa.smartendpointclient.utility.LogUtil;

import org.junit.jupiter.api.Test;

class DSECommandUtilTest {

	private static DSECommand command(String request) {
		return DSECommandUtil.getCommand(request.getBytes());
	}

	@Test
	void theGetLineNamesTheCommandAndItsParameter() {
		DSECommand logs = command("GET /dselogs/2 HTTP/1.1\r\nHost: localhost-ism\r\n\r\n");
		assertEquals("dselogs", logs.getName());
		assertEquals("2", logs.getParameter());

		DSECommand info = command("get /info HTTP/1.1\r\n\r\n");
		assertEquals("info", info.getName());
		assertNull(info.getParameter());

		// The GET line need not come first, and the parameter keeps everything after the command's
		// slash up to the space, slashes and commas included.
		DSECommand diagnostics = command("Host: localhost-ism\r\nGET /diagnostics/http://host:8000/,2 HTTP/1.1\r\n\r\n");
		assertEquals("diagnostics", diagnostics.getName());
		assertEquals("http://host:8000/,2", diagnostics.getParameter());

		assertNull(command("GET /unknown HTTP/1.1\r\n\r\n"));
		assertNull(command("GET / HTTP/1.1\r\n\r\n"), "the root path");
		assertNull(command("GET http://localhost-ism/info HTTP/1.1\r\n\r\n"), "an absolute URI");
		// A method other than GET is rejected with an exception rather than a null command.
		assertThrows(InvalidDSECommandException.class, () -> command("POST /info HTTP/1.1\r\n\r\n"));
	}

	@Test
	void logFileNamesAreTheCurrentFileOrARolledOne() {
		String current = LogUtil.getRollingFileAppender().getFileName();

		assertEquals(current, DSECommandUtil.getLogFileName(null));
		// The number is parsed, so 03 becomes the suffix .3; text that is not a number gives null.
		assertEquals(current + ".3", DSECommandUtil.getLogFileName("03"));
		assertNull(DSECommandUtil.getLogFileName("x"));
	}
}
