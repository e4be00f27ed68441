package com.torbetix.was.mvsa.smartendpointclient.gms;

/**
 * The HTTP methods of the gateway's REST API; the name is part of the signed request.
 */
public enum HTTPMethod {
	/**
	 * A new constant needs a case in HttpClientUtil.getHttpRequest, whose switch expression has no
	 * default.
	 */
	GET,
	PUT,
	PATCH
}
