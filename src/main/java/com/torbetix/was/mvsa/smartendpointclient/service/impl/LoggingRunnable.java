/*
 * Periodic status task: each run logs how many tunnels the SmartEndpointService is watching and
 * how many proxy channels the ProxyService has open. It then logs the process's open and maximum
 * file descriptor counts.
 */
package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import com.sun.management.UnixOperatingSystemMXBean;
import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyChannel;
import com.torbetix.was.mvsa.smartendpointclient.service.ProxyService;
import com.torbetix.was.mvsa.smartendpointclient.service.SmartEndpointService;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Collection;
import java.util.List;

final class LoggingRunnable implements Runnable {
    
    private static final SecureLogger LOG = SecureLogger.getLogger(LoggingRunnable.class);
    
    private final SmartEndpointService smartEndpointService;
    private final ProxyService proxyService;
    
    LoggingRunnable(SmartEndpointService smartEndpointService, ProxyService proxyService) {
        this.smartEndpointService = smartEndpointService;
        this.proxyService = proxyService;
    }

    @Override
    public void run() {
        logTunnelInformation();
        logFileDescriptor();
    }
    
    private void logTunnelInformation() {
        List<Tunnel> tunnels = smartEndpointService.getTunnelsToWatch();
        LOG.info("Currently there are {} tunnels open.", tunnels.size());
        
        Collection<ProxyChannel> channels = proxyService.getAllChannels();
        LOG.info("Current there are {} proxy channels open.", channels.size());
    }
    
    private static void logFileDescriptor() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // The file descriptor counts exist only on the com.sun Unix variant of the OS bean. On
        // other platforms just a notice is logged.
        if (os instanceof UnixOperatingSystemMXBean uos) {
            long openFD = uos.getOpenFileDescriptorCount();
            long maxFD = uos.getMaxFileDescriptorCount();
        
            // The percentage uses floating-point division and is rounded to whole numbers, for
            // example 512 open of 1024 maximum prints 50 %.
            LOG.info(String.format("Number of open fds: %d (%.0f %%), Max fds: %d", openFD, (openFD * 100.0 / maxFD), maxFD));
        } else {
            LOG.info("Getting file descriptor info only works on Unix");           
        }
    }

}
