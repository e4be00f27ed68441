package com.torbetix.was.mvsa.smartendpointclient.utility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

/**
 * Access to the log4j2 configuration that the DSE logs command reads.
 */
public final class LogUtil {

	private LogUtil() {
	}

	/** The configuration's RollingFile appender; its rolled files are named "fileName.n". */
	public static RollingFileAppender getRollingFileAppender() {
		// The cast only works with log4j2's core implementation.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		// Returns null when no RollingFile appender is configured.
		return context.getConfiguration().getAppenders().values().stream()
				.filter(RollingFileAppender.class::isInstance)
				.map(RollingFileAppender.class::cast)
				.findFirst()
				.orElse(null);
	}
}
