package com.torbetix.was.mvsa.smartendpointclient.utility;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a gateway request: "TORBETIX-HMAC-SHA256 apiId:epochSeconds:signature", the signature being
 * Base64 of HMAC-SHA256, keyed with the api key, over method, path (with its query) and time.
 */
public final class HmacRequestSigner {

	private static final String SCHEME = "TORBETIX-HMAC-SHA256";

	private HmacRequestSigner() {
	}

	public static String getTorbetixAuthorizationHeader(String apiId, String apiKey, URL url, String method)
			throws GeneralSecurityException {
		long epochSeconds = Instant.now().getEpochSecond();
		String path = url.getQuery() == null ? url.getPath() : url.getPath() + "?" + url.getQuery();
		// The fields are joined by newlines, and the same epoch second goes into both the
		// signature and the header.
		String stringToSign = method + "\n" + path + "\n" + epochSeconds;
		// A new Mac on every call, since Mac instances are not thread-safe.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
		return SCHEME + " " + apiId + ":" + epochSeconds + ":" + signature;
	}
}
