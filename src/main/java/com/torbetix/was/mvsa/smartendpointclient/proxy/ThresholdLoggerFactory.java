/*
 * Holds one process-wide RollingThresholdLogger built from configuration; getInstance returns null
 * until initializeInstance has run.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;

public class ThresholdLoggerFactory {
    private static final SecureLogger LOGGER = SecureLogger.getLogger(ThresholdLoggerFactory.class);
    private static RollingThresholdLogger INSTANCE;

    public static void initializeInstance(ConfigData data){
        // Each call replaces the stored logger, and every logger built here starts its own cleanup
        // thread.
        INSTANCE = new RollingThresholdLogger(data.getDestinationSocketConnectionWindowInMinutes(), data.getDestinationSocketFailureThresholdPercentage());
        LOGGER.debug("Threshold Logger Factory has been initialized with a time window of {} minutes and a threshold of {}%;", data.getDestinationSocketConnectionWindowInMinutes(), data.getDestinationSocketFailureThresholdPercentage());
    }

    public static RollingThresholdLogger getInstance() {
        return INSTANCE;
    }
}
