package com.torbetix.security.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs through log4j2 after escaping the message and every argument, so that CR/LF in logged
 * values can't forge log lines. A trailing Throwable argument is logged as the exception, wrapped
 * in a {@link SecureExceptionWrapper}.
 */
public final class SecureLogger {

	/**
	 * One log4j2 logger per instance; this wrapper keeps no other state.
	 */
	private final Logger logger;

	private SecureLogger(Logger logger) {
		this.logger = logger;
	}

	public static SecureLogger getLogger(Class<?> clazz) {
		return new SecureLogger(LogManager.getLogger(clazz));
	}

	public void debug(String message, Object... arguments) {
		log(Level.DEBUG, message, arguments);
	}

	public void info(String message, Object... arguments) {
		log(Level.INFO, message, arguments);
	}

	public void warn(String message, Object... arguments) {
		log(Level.WARN, message, arguments);
	}

	public void error(String message, Object... arguments) {
		log(Level.ERROR, message, arguments);
	}

	/**
	 * The level is checked first, so a disabled level costs no escaping of the message or its
	 * arguments.
	 */
	private void log(Level level, String message, Object... arguments) {
		if (logger.isEnabled(level)) {
			logger.log(level, SecureLoggerUtil.escapeMessage(message), SecureLoggerUtil.escapeMessages(arguments));
		}
	}
}
