/*
 * Registers endpoints with the TestGateway through the GMSServiceImpl held by a new
 * SmartEndpointServiceImpl, and checks how the saved API key file steers registration. The key is
 * saved under API_KEY_FILE_NAME in both the working directory and the temp directory; noSavedKey
 * deletes both before each test so every test starts unregistered. Tokens carry System.nanoTime so
 * each run registers fresh tokens at the shared gateway.
 */
package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.torbetix.was.mvsa.smartendpointclient.TestGateway;
import com.torbetix.was.mvsa.smartendpointclient.gms.GMSServiceException;
import com.torbetix.was.mvsa.smartendpointclient.gms.GMSServiceException.GMSServiceError;
import com.torbetix.was.mvsa.smartendpointclient.gms.HTTPHeader;
import com.torbetix.was.mvsa.smartendpointclient.gms.HTTPMethod;
import com.torbetix.was.mvsa.smartendpointclient.utility.FileUtil;
import com.torbetix.was.mvsa.smartendpointclient.utility.HmacRequestSigner;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GMSRegistrationTest {

	private static final Path LOCAL_KEY = Path.of(GMSServiceImpl.API_KEY_FILE_NAME);
	private static final Path TEMP_KEY = Path.of(System.getProperty("java.io.tmpdir"), GMSServiceImpl.API_KEY_FILE_NAME);

	@BeforeEach
	void noSavedKey() throws Exception {
		Files.deleteIfExists(LOCAL_KEY);
		Files.deleteIfExists(TEMP_KEY);
	}

	private static GMSServiceImpl gmsService(String token) throws Exception {
		// Each call builds a whole service from a fresh config, so a second call sees only what
		// the first left on disk.
		return (GMSServiceImpl) new SmartEndpointServiceImpl(TestGateway.config(token)).gmsService;
	}

	@Test
	void registersOnceThenProvesItsSavedKeyAndRegistersAgainWhenTheKeyIsStale() throws Exception {
		String token = "reg-" + System.nanoTime();

		gmsService(token).register();
		String key = Files.readString(LOCAL_KEY);
		assertEquals(key, Files.readString(TEMP_KEY));
		// The gateway's entry for the token records the version sent at registration.
		assertEquals("1.0.0", registered(token).get("version").asText(), "the version of info.properties");

		gmsService(token).register();
		assertEquals(key, Files.readString(LOCAL_KEY), "a known key is kept, no new registration");

		// A key the gateway does not know must lead to a new registration, whose key replaces the
		// old one on disk and in the service; getTunnels then succeeds with it.
		FileUtil.saveToLocalFile(GMSServiceImpl.API_KEY_FILE_NAME, "stale-key");
		GMSServiceImpl withStaleKey = gmsService(token);
		withStaleKey.register();
		String newKey = Files.readString(LOCAL_KEY);
		assertNotEquals(key, newKey);
		assertEquals(newKey, withStaleKey.getEndpointApiKey());
		withStaleKey.getTunnels();
	}

	@Test
	void theTenZeroPlaceholderKeyIsNoKeyAndTheEndpointRegisters() throws Exception {
		FileUtil.saveToLocalFile(GMSServiceImpl.API_KEY_FILE_NAME, "0000000000");
		GMSServiceImpl service = gmsService("placeholder-" + System.nanoTime());

		service.register();

		// The saved key must have been replaced by a registration, and the new key must work for
		// getTunnels.
		assertNotEquals("0000000000", Files.readString(LOCAL_KEY));
		service.getTunnels();
	}

	@Test
	void aTokenRegisteredElsewhereEndsTheStartWithAlreadyRegistered() throws Exception {
		String token = "taken-" + System.nanoTime();
		gmsService(token).register();
		// Deleting the saved key makes the second service register the same token anew, which the
		// gateway refuses.
		noSavedKey();

		GMSServiceException e = assertThrows(GMSServiceException.class, () -> gmsService(token).register());
		assertEquals(GMSServiceError.ENDPOINT_ALREADY_REGISTERED, e.getErrorCode());
	}

	@Test
	void aBadSignatureIsAnAuthorizationFailure() throws Exception {
		String token = "badsig-" + System.nanoTime();
		GMSServiceImpl service = gmsService(token);
		service.register();
		String path = "/" + token + "/tunnels";
		// The signature is built for the same path and GET method as the call, so only the key
		// differs from a valid one.
		String wrongSignature = HmacRequestSigner.getTorbetixAuthorizationHeader(token, "wrong-key",
				new URL("https://localhost" + path), HTTPMethod.GET.name());

		GMSServiceException e = assertThrows(GMSServiceException.class,
				() -> service.makeHttpCall(path, HTTPMethod.GET, null, HTTPHeader.createAuthHeader(wrongSignature)));
		assertEquals(GMSServiceError.AUTHORIZATION_FAILURE, e.getErrorCode());
	}

	/**
	 * Scans the gateway's endpoint list for the token and returns null if none matches.
	 */
	private static JsonNode registered(String token) throws Exception {
		for (JsonNode endpoint : TestGateway.call("GET", "/stub/tunnels").get("endpoints")) {
			if (endpoint.get("token").asText().equals(token)) {
				return endpoint;
			}
		}
		return null;
	}
}
