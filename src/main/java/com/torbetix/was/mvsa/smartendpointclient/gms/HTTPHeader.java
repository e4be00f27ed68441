/*
 * Holds one immutable key/value header pair. The two factories build an Authorization header from
 * a ready value and the fixed JSON Content-Type header.
 */
package com.torbetix.was.mvsa.smartendpointclient.gms;

/**
 * One header of a gateway request.
 */
public class HTTPHeader {

	private final String key;
	private final String value;

	public HTTPHeader(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public static HTTPHeader createAuthHeader(String authorization) {
		return new HTTPHeader("Authorization", authorization);
	}

	public static HTTPHeader createContentTypeJsonHeader() {
		return new HTTPHeader("Content-Type", "application/json");
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
