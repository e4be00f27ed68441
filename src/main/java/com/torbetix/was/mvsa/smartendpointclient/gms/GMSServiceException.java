/*
 * Carries a failed gateway call with an optional GMSServiceError. The two code-taking constructors
 * put the code's name at the front of the message; the message-only and cause-only constructors
 * leave the code null.
 */
package com.torbetix.was.mvsa.smartendpointclient.gms;

/**
 * A failed call to the gateway's REST API (GMS); the error code tells callers how to react.
 */
public class GMSServiceException extends Exception {

	private static final long serialVersionUID = 2407734218765095561L;

	public enum GMSServiceError {
		CLOCK_OUT_OF_SYNC,
		AUTHORIZATION_FAILURE,
		ENDPOINT_ALREADY_REGISTERED,
		GMS_API_INVOKE_FAILED,
		HTTP_CLIENT_CREATION_FAILED,
		HTTP_RESPONSE_PARSE_FAILED,
		HMAC_HEADER_CREATE_FAILED
	}

	/**
	 * This is null when the exception is built from a plain message or a cause, so callers that
	 * switch on it must check for null first.
	 */
	private final GMSServiceError errorCode;

	public GMSServiceException(String message) {
		super(message);
		this.errorCode = null;
	}

	public GMSServiceException(Exception cause) {
		super(cause);
		this.errorCode = null;
	}

	public GMSServiceException(GMSServiceError errorCode) {
		super(errorCode.name());
		this.errorCode = errorCode;
	}

	public GMSServiceException(GMSServiceError errorCode, String message) {
		super(errorCode.name() + ": " + message);
		this.errorCode = errorCode;
	}

	public GMSServiceError getErrorCode() {
		return errorCode;
	}
}
