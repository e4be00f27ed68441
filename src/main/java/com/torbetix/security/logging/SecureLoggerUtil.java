package com.torbetix.security.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal utility classes for the SecureLogger.
 * 
 *
 */
public class SecureLoggerUtil {

	/**
	 * Escaped the provided argument, replacing any newlines with the literal "\n"
	 * values.
	 * 
	 * @param argument The argument to be escaped.
	 * @return The argument cleansed of any Carriage Return Line Feed (CRLF)
	 *         characters (as their ASCII representations).
	 */
	static String escapeMessage(String argument) {
		// Null passes through as null instead of failing.
		if (argument == null) {
			return null;
		}

		// CR and LF become literal backslash sequences, and URL-encoded CR/LF in either hex case
		// have their percent sign encoded, e.g. "%0A" becomes "%250A", so a later URL decode
		// cannot bring back a line break.
		return argument.replace("\n", "\\n").replace("\r", "\\r").replace("%0D","%250D").replace("%0A", "%250A").replace("%0d","%250d").replace("%0a", "%250a");
	}

	/**
	 * Escapes the provided argument. Where the argument is not a {@link String}, it
	 * is coerced into a string.
	 * 
	 * @param argument The argument to be escaped.
	 * @return The String representation of the argument, cleansed of any Carriage
	 *         Return Line Feed (CRLF) characters (as their ASCII representations).
	 */
	static Object escapeMessage(Object argument) {
		// Throwables are wrapped, not turned into strings, so loggers keep a throwable whose
		// message and trace are escaped.
		if (argument instanceof Throwable) {
			return new SecureExceptionWrapper((Throwable) argument);
		}

		// String.valueOf never returns null, so a null argument becomes "null" and the null check
		// below never fires.
		String message = String.valueOf(argument);

		if (message == null) {
			return null;
		}

		if ("".equals(message)) {
			return "";
		}

		return escapeMessage(message);
	}

	/**
	 * Escapes the provided arguments. Where an argument is not a {@link String}, it
	 * is coerced into a string.
	 * 
	 * @param arguments An array of Strings to be escaped.
	 * 
	 * @return An Object array of the input strings with any Carriage Return Line
	 *         Feed (CRLF) characters (as their ASCII representations).
	 */
	static Object[] escapeMessages(Object... arguments) {
		// Every element is escaped independently; a null array would throw on iteration.
		List<Object> parameters = new ArrayList<Object>();

		for (Object parameter : arguments) {
			parameters.add(SecureLoggerUtil.escapeMessage(parameter));
		}

		return parameters.toArray();
	}

}
