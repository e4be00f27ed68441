/*
 * Checks how HttpProxyData reads and writes the proxy settings file .httpproxy in the working
 * directory, and how the https.proxyHost and https.proxyPort system properties fill in what the
 * file lacks. Each test writes the file, either directly or through saveProxyData, then builds a
 * fresh HttpProxyData, calls loadProxyData and reads isUseProxy, host, port and credentials. The
 * file and both properties are JVM-wide state, so clean removes them after every test to keep one
 * test's proxy out of the next.
 */
package com.torbetix.was.mvsa.smartendpointclient.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.was.mvsa.smartendpointclient.utility.EncryptionUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpProxyDataTest {

	private static final Path FILE = Path.of(".httpproxy");
	private static final String NL = System.lineSeparator();

	@AfterEach
	void clean() throws Exception {
		Files.deleteIfExists(FILE);
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/**
	 * A null content leaves the file as it is, so a file written earlier by saveProxyData, or no
	 * file at all, is what gets loaded.
	 */
	private static HttpProxyData load(String fileContent) throws Exception {
		if (fileContent != null) {
			Files.writeString(FILE, fileContent);
		}
		HttpProxyData proxyData = new HttpProxyData();
		proxyData.loadProxyData();
		return proxyData;
	}

	@Test
	void savedCredentialsLoadBackWithoutAPlainPasswordInTheFile() throws Exception {
		System.setProperty("https.proxyHost", "proxy.example.com");
		System.setProperty("https.proxyPort", "3128");
		HttpProxyData saved = new HttpProxyData();
		saved.initializeProxyData();
		saved.proxyUser = "proxyuser";
		saved.proxyPwd = "s3cret-Pass".toCharArray();
		saved.saveProxyData();
		// The properties are cleared before loading so host and port can only come from the file.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");

		// Splitting on the platform separator expects exactly four lines: host, port, user and the
		// encrypted password.
		String[] lines = Files.readString(FILE).split(NL);
		assertEquals(4, lines.length);
		assertEquals("proxy.example.com", lines[0]);
		assertEquals("3128", lines[1]);
		assertEquals("proxyuser", lines[2]);
		assertFalse(lines[3].contains("s3cret"));

		HttpProxyData loaded = load(null);
		assertTrue(loaded.isUseProxy());
		assertEquals("proxy.example.com", loaded.getProxyHost());
		assertEquals(3128, loaded.getProxyPort());
		assertEquals("proxyuser", loaded.getCredentials().getUserPrincipal().getName());
		assertEquals("s3cret-Pass", loaded.getCredentials().getPassword());
	}

	@Test
	void aLegacyTwoLineFileTakesHostAndPortFromTheSystemProperties() throws Exception {
		System.setProperty("https.proxyHost", "legacy.example.com");
		System.setProperty("https.proxyPort", "8080");
		// A two-line file holds only the user and the encrypted password, and the password is
		// encrypted with the user name, the same pairing the loader needs to decrypt it.
		HttpProxyData loaded = load("olduser" + NL + EncryptionUtil.encrypt("oldpass".toCharArray(), "olduser"));

		assertEquals("legacy.example.com", loaded.getProxyHost());
		assertEquals(8080, loaded.getProxyPort());
		assertEquals("oldpass", loaded.getCredentials().getPassword());
	}

	@Test
	void hostAndPortWithEmptyUserFieldsGiveAnUnauthenticatedProxy() throws Exception {
		HttpProxyData loaded = load("proxy.example.com" + NL + "3128" + NL + NL);

		assertTrue(loaded.isUseProxy());
		assertEquals("proxy.example.com", loaded.getProxyHost());
		assertNull(loaded.getCredentials());
	}

	@Test
	void aPasswordThatDoesNotDecryptTurnsTheProxyOff() throws Exception {
		// The password is encrypted under another user name, so it fails to decrypt for proxyuser,
		// and the test expects the whole proxy to be switched off rather than used without
		// credentials.
		String otherUsersPassword = EncryptionUtil.encrypt("pass".toCharArray(), "someone-else");
		HttpProxyData loaded = load("proxy.example.com" + NL + "3128" + NL + "proxyuser" + NL + otherUsersPassword);

		assertFalse(loaded.isUseProxy());
		assertNull(loaded.getCredentials());
	}

	@Test
	void withoutAFileTheSystemPropertiesOrNoProxyApply() throws Exception {
		assertFalse(load(null).isUseProxy());

		System.setProperty("https.proxyHost", "sys.example.com");
		System.setProperty("https.proxyPort", "3129");
		HttpProxyData loaded = load(null);
		assertTrue(loaded.isUseProxy());
		assertEquals(3129, loaded.getProxyPort());
		assertNull(loaded.getCredentials());
	}
}
