/*
 * Runs one EndpointLauncher for the whole class, started with the DSE test token against the
 * TestGateway, and sends HTTP requests for info, log files and diagnostics to the name
 * localhost-ism on port 80. runDiagnostics is reached through EndpointLauncher.getLauncher; it
 * takes a DiagnosticData built from a string array and returns result lines whose last tab field
 * is a percentage. The destinations are local: the gateway's own TLS port, a TestGateway target
 * that records requested paths, a closed port, and a throwaway HTTPS server whose certificate the
 * test truststore lacks.
 */
package com.torbetix.was.mvsa.smartendpointclient.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torbetix.was.mvsa.smartendpointclient.TestGateway;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.config.DiagnosticData;
import com.torbetix.was.mvsa.smartendpointclient.utility.LogUtil;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Support (DSE) commands over the local DSE tunnel that the launcher opens for MVSA_TEST_DSE. */
class EndpointLauncherTest {

	/**
	 * Created unresolved, so no lookup of the name happens here.
	 */
	private static final InetSocketAddress DSE_HOST = InetSocketAddress.createUnresolved("localhost-ism", 80);
	private static EndpointLauncher launcher;

	@BeforeAll
	static void startWithTheDseTestToken() throws Exception {
		ConfigData configData = TestGateway.config(ConfigData.TEST_TOKEN_DSE);
		launcher = new EndpointLauncher(configData);
		launcher.start();
	}

	@AfterAll
	static void stop() {
		launcher.stop();
	}

	@Test
	void infoAnswersTokenGatewayVersionAndProxy() throws Exception {
		String info = TestGateway.httpGet(DSE_HOST, "/info");

		// The info text must start with the token and name the gateway's TLS port, the version,
		// the running Java version and no proxy.
		assertTrue(info.startsWith("Token:MVSA_TEST_DSE"), info);
		assertTrue(info.contains("Gateway:localhost:" + TestGateway.stub().tlsPort()));
		assertTrue(info.contains("ISM version:1.0.0"));
		assertTrue(info.contains("Java version:" + System.getProperty("java.version")));
		assertTrue(info.contains("Proxy Data: no proxy"));
	}

	@Test
	void aLogFileThatCannotBeReadEndsTheRequestAtOnce() throws Exception {
		// A directory named like rolled log file number 9 exists but cannot be read as a file, so
		// the request is expected to end with an empty body; finally removes it so the log folder
		// is left unchanged.
		Path unreadable = Files.createDirectories(Path.of(LogUtil.getRollingFileAppender().getFileName() + ".9"));
		try {
			assertEquals("", TestGateway.httpGet(DSE_HOST, "/dselogs/9"));
		} finally {
			Files.delete(unreadable);
		}
	}

	@Test
	void diagnosticsReportEveryGatewayBatchWhole() throws Exception {
		String results = TestGateway.httpGet(DSE_HOST, "/diagnostics/3,50");

		// Each matching line has a single digit, a number, two tabs, 50, two tabs, any text, and
		// 100% after the last tab; three such lines are expected for the parameter 3,50.
		assertEquals(3, results.lines().filter(line -> line.matches("\\d\\t\\d+\\t\\t50\\t\\t.*\\t100%")).count(), results);
		assertTrue(results.contains("Average Transfer Time:"));
	}

	@Test
	void aDiagnosticUrlListIsFetchedUrlByUrl() throws Exception {
		Queue<String> requested = new ConcurrentLinkedQueue<>();
		HttpServer target = TestGateway.target(requested);
		String base = "http://127.0.0.1:" + target.getAddress().getPort();
		try {
			List<String> results = EndpointLauncher.getLauncher().runDiagnostics(
					DiagnosticData.initialize(new String[] {"<" + base + "/first><" + base + "/second>", "1", "0", "2"}));

			assertTrue(results.stream().anyMatch(line -> line.startsWith("1\t") && line.endsWith("\t100%")), results.toString());
			// Sorting drops the arrival order in which the concurrent queue was filled.
			assertEquals(List.of("/first", "/second"), requested.stream().sorted().toList());
		} finally {
			target.stop(0);
		}
	}

	@Test
	void everyFailedRequestOfADestinationCheckLowersItsQuality() {
		// Nothing is expected to listen on loopback port 1, so every request fails and the line
		// ends in 0%.
		List<String> results = EndpointLauncher.getLauncher().runDiagnostics(
				DiagnosticData.initialize(new String[] {"http://127.0.0.1:1/", "1", "0", "2"}));

		assertTrue(results.stream().anyMatch(line -> line.startsWith("1\t") && line.endsWith("\t0%")), results.toString());
	}

	@Test
	void anHttpsDestinationMustPresentATrustedCertificate() throws Exception {
		// The gateway's TLS port presents a certificate the test trusts, so the check first
		// succeeds there.
		List<String> trusted = EndpointLauncher.getLauncher().runDiagnostics(DiagnosticData.initialize(
				new String[] {"https://localhost:" + TestGateway.stub().tlsPort() + "/health", "1", "0", "1"}));
		assertTrue(trusted.stream().anyMatch(line -> line.startsWith("1\t") && line.endsWith("\t100%")), trusted.toString());

		HttpsServer untrusted = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		untrusted.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		untrusted.createContext("/", exchange -> {
			// The declared length, 2, is the byte count of ok.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		untrusted.start();
		try {
			List<String> results = EndpointLauncher.getLauncher().runDiagnostics(DiagnosticData.initialize(
					new String[] {"https://localhost:" + untrusted.getAddress().getPort() + "/", "1", "0", "1"}));

			// The handshake against the self-signed certificate fails, which shows up as an
			// exception line and no 100% result.
			assertTrue(results.stream().anyMatch(line -> line.startsWith("Destination check exception")), results.toString());
			assertFalse(results.stream().anyMatch(line -> line.endsWith("100%")), results.toString());
		} finally {
			untrusted.stop(0);
		}
	}

	/** A key and certificate for localhost that the test's truststore does not hold. */
	private static SSLContext selfSignedContext() throws Exception {
		Path keystore = Files.createTempDirectory("untrusted").resolve("keystore.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "destination", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", "changeit").redirectErrorStream(true).start();
		// Output is drained before waitFor so keytool cannot stall on a full pipe; stderr is
		// merged into the same stream.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// The server side needs only key managers; null trust managers and a null random source
		// take the defaults.
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}
}
