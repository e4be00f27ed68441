/*
 * Parses and formats RFC 1123 times, the format of HTTP date headers. Formatting renders the
 * instant at UTC, so the text ends in GMT. Parsing accepts any offset the string carries.
 */
package com.torbetix.was.mvsa.smartendpointclient.utility;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Converts the gateway's RFC 1123 times, e.g. "Sat, 12 Dec 2026 13:31:53 GMT".
 */
public final class DateConverter {

	private DateConverter() {
	}

	/**
	 * Malformed text throws DateTimeParseException.
	 */
	public static Instant covertFromRFC1123String(String rfc1123) {
		return ZonedDateTime.parse(rfc1123, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
	}

	public static String convertToRFC1123String(Instant instant) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(instant.atZone(ZoneOffset.UTC));
	}
}
