/*
 * Runs the client side of gateway-managed tunnels: initialize waits for the gateway, verifies the
 * client, registers, then starts four scheduled jobs. The open watcher polls the gateway's tunnel
 * list and hands tunnels that are due to start to a caller blocked in waitForRequestedTunnels,
 * through a shared CompletableFuture. That caller passes them to openTunnels, which starts socket
 * clients on a pool and adds the ones that connect to tunnelsToWatch. The close watcher scans that
 * list, closes tunnels the gateway flagged, whose requested end has passed, or that sat idle too
 * long, and reports each close reason back. The openingTunnels flag pauses both watchers while a
 * batch is opening.
 */
package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.config.DiagnosticData;
import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;
import com.torbetix.was.mvsa.smartendpointclient.gms.GMSServiceException;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyChannel;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;
import com.torbetix.was.mvsa.smartendpointclient.service.GMSService;
import com.torbetix.was.mvsa.smartendpointclient.service.ProxyService;
import com.torbetix.was.mvsa.smartendpointclient.service.SmartEndpointService;
import com.torbetix.was.mvsa.smartendpointclient.utility.DateConverter;
import com.torbetix.was.mvsa.smartendpointclient.websocket.DiagnosticClient;
import com.torbetix.was.mvsa.smartendpointclient.websocket.SmartEndpointSocketClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SmartEndpointServiceImpl implements SmartEndpointService {
    private static final SecureLogger LOG = SecureLogger.getLogger(SmartEndpointServiceImpl.class);

    /**
     * Channel cleanup in monitorChannels runs with a 1200-second delay between runs.
     */
    private static final long CHANNELS_POLLING_PERIOD_SEC = 20 * 60; // 20 minutes
    private static final int MAX_EXCEPTIONS = 5;
    /**
     * Upper bound on how long openTunnels blocks on its latch; client start tasks can keep running
     * after it expires.
     */
    private static final long TUNNELS_OPEN_TIMEOUT_SEC = 250;
    /**
     * With 300 and 30, initialize makes at most 10 health checks and sleeps 30 seconds after each
     * failure.
     */
    private static final int GATEWAY_WAIT_TIME_SEC = 5 * 60; // 5 minutes
    private static final int GATEWAY_WAIT_POLL_TIME_SEC = 30; // 30 seconds
    /**
     * Limits the periodic debug counts in each watcher to one line per 20 minutes.
     */
    private static final int DEBUG_PRINT_TUNNELS_PERIOD_MS = 20 * 60 * 1000; // 20 minutes

    // Polling periods of the tunnel open and close checks
    static int TUNNELS_OPENED_POLLING_PERIOD_SEC = 10;
    /**
     * Both periods are read only when the watcher is scheduled, so a change after initialize has
     * no effect on running jobs.
     */
    static int TUNNELS_CLOSED_POLLING_PERIOD_SEC = 10;

    /**
     * Not final because the package-private constructor swaps in another GMS service after the
     * default one is built.
     */
    protected GMSService gmsService;
    private final ProxyService proxyService;
    private final ConfigData configData;

    /**
     * Each job has its own single-thread scheduler, so a slow run of one job does not delay the
     * others.
     */
    private final ScheduledExecutorService tunnelCloseWatcher = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService tunnelOpenWatcher = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService channelWatcher = Executors.newScheduledThreadPool(1);
    /**
     * The thread is a daemon, so the stats logger alone does not keep the JVM running.
     */
    private final ScheduledExecutorService loggingExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Copy-on-write, because pool threads add to it while the close watcher iterates it and the
     * channel job checks membership; each iteration sees a fixed snapshot.
     */
    List<Tunnel> tunnelsToWatch = new CopyOnWriteArrayList<>();
    /**
     * Tunnels already handed to a waiter that have not finished opening; the open watcher uses
     * them to skip tunnels the gateway still lists as unstarted.
     */
    private final List<Tunnel> tunnelCandidate = new CopyOnWriteArrayList<>();
    /**
     * Handoff between the open watcher, which completes it, and waitForRequestedTunnels, which
     * replaces it after taking a result; volatile so the watcher thread sees the replacement.
     */
    volatile CompletableFuture<List<Tunnel>> completionFuture = new CompletableFuture<>();
    private ExecutorService connectionPoolExecutor;

    /**
     * Total GMS failures, consecutive failures (reset to 0 on any success) and total successes;
     * together they choose the log level in handleGMSException.
     */
    private final AtomicLong errorCount = new AtomicLong();
    private final AtomicLong errorConsCount = new AtomicLong();
    private final AtomicLong successCount = new AtomicLong();
    /**
     * Epoch milliseconds of the last debug print; starting at 0 makes the first run of each
     * watcher print.
     */
    private final AtomicLong lastPrintOpenTunnels = new AtomicLong();
    private final AtomicLong lastPrintCloseTunnels = new AtomicLong();

    // Indicates that we are in the process of opening tunnels
    private volatile boolean openingTunnels = false;

    /**
     * Test mode uses the empty GMS implementation. A positive max-tunnels setting bounds
     * concurrent client starts with a fixed pool; otherwise the cached pool grows with demand.
     */
    public SmartEndpointServiceImpl(ConfigData configData) {
        this.configData = configData;
        gmsService = !configData.isTest() ? new GMSServiceImpl(configData) : new GMSServiceEmptyImpl();
        proxyService = new ProxyServiceImpl(configData);
        connectionPoolExecutor = configData.getMaxTunnels() > 0 ? Executors.newFixedThreadPool(configData.getMaxTunnels()) : Executors.newCachedThreadPool();
    }

    /**
     * Delegates through the no-arg constructor, so a default ConfigData and its services are built
     * first; then the given GMS service and a 50-thread pool replace the defaults.
     */
    SmartEndpointServiceImpl(GMSService gmsService) {
        this();
        this.gmsService = gmsService;
        connectionPoolExecutor = Executors.newFixedThreadPool(50);
    }

    SmartEndpointServiceImpl() {
        this(new ConfigData());
    }

    /**
     * Example: if every health check fails, timeWaited goes 0, 30, … 300, the loop ends at 300 and
     * the exception is thrown after about five minutes. A success breaks out with timeWaited below
     * 300, even on the tenth try at 270.
     */
    @Override
    public void initialize() throws Exception {
        // check connectivity and wait until gateway is ready
        int timeWaited = 0;
        for (; timeWaited < GATEWAY_WAIT_TIME_SEC; timeWaited += GATEWAY_WAIT_POLL_TIME_SEC) {
            try {
                gmsService.healthCheck();
                LOG.debug("Gateway health check succeeded");
                break;
            } catch (Exception e) {
                LOG.info("Gateway is not ready yet. Will retry in {} seconds", GATEWAY_WAIT_POLL_TIME_SEC);
                Thread.sleep(GATEWAY_WAIT_POLL_TIME_SEC * 1000); // wait 30 seconds
            }
        }

        if (timeWaited >= GATEWAY_WAIT_TIME_SEC) {
            throw new Exception("Failed to reach the gateway");
        }

        // If verification throws, initialize stops before registration and no background job is
        // scheduled.
        SmartEndpointSocketClient.verifyClient(configData, gmsService, proxyService);

        // Registration runs only after the gateway has answered, and the background jobs start
        // only after registration succeeds.
        gmsService.register();

        // initialize required services
        watchForClosedTunnels();
        watchForOpenTunnels();
        monitorChannels();
        startLoggingThread();
    }

    /**
     * A single health check with no retry; any failure propagates to the caller.
     */
    @Override
    public void validate() throws Exception {
        gmsService.healthCheck();
    }

    @Override
    public void initializeProxy() {
        proxyService.initialize();
    }

    /**
     * Fixed delay means each run starts 10 seconds after the previous one ends, so runs never
     * overlap even when gateway calls are slow.
     */
    void watchForClosedTunnels() {
        tunnelCloseWatcher.scheduleWithFixedDelay(() -> {
            // While openTunnels is running, the whole check is left to a later run.
            if (openingTunnels) {
                LOG.debug("Skipping closed tunnels check while opening new tunnels");
                return;
            }
            if (System.currentTimeMillis() - lastPrintCloseTunnels.get() > DEBUG_PRINT_TUNNELS_PERIOD_MS) {
                LOG.debug("Completed scans monitoring:{}", tunnelsToWatch.size());
                lastPrintCloseTunnels.set(System.currentTimeMillis());
            }

            // Avoids a gateway call when nothing is being watched.
            if (tunnelsToWatch.isEmpty()) {
                return;
            }

            // the whole check is wrapped in an error catching block so an unexpected error doesn't stop the job
            try {
                // Starts empty, so if the list call fails every watched tunnel falls back to its
                // own getTunnel call below. toMap throws on duplicate ref ids, which the outer
                // catch logs, and that run is skipped.
                Map<String, Tunnel> tunnelMap = new HashMap<>();
                try {
                    List<Tunnel> tunnels = gmsService.getTunnels();
                    tunnelMap = tunnels.stream().collect(Collectors.toMap(Tunnel::getRef_id, Function.identity()));
                    successCount.incrementAndGet();
                    errorConsCount.set(0);
                } catch (GMSServiceException e) {
                    handleGMSException(e, null);
                }

                Instant now = Instant.now();
                for (Tunnel tunnel : tunnelsToWatch) {
                    try {
                        // A retry tunnel is only resubmitted for reopening and skips the close
                        // checks this run. Its retry flag is cleared only when a client starts, so
                        // a failed reopen is tried again on the next run.
                        if (tunnel.isRetry()) {
                            connectionPoolExecutor.submit(() -> {
                                SmartEndpointSocketClient client = startSocketClient(tunnel);
                                if (client != null) {
                                    tunnel.setClient(client);
                                    tunnel.setRetry(false);
                                    LOG.info("Tunnel reopened: {}", tunnel.getRef_id());
                                } else {
                                    LOG.warn("Client failed to reopen tunnel {}", tunnel.getRef_id());
                                }
                            });
                            continue;
                        }

                        // Example: a DSE tunnel last active 700 seconds ago, with a DSE limit of
                        // 600, is marked for closing. A tunnel with no client or no activity time
                        // is never closed for inactivity.
                        boolean closeDueToInactivity = false;
                        Instant lastActivityTime = tunnel.getClient() != null ? tunnel.getClient().getLastActivityTime() : null;
                        if (lastActivityTime != null) {
                            long durationSecs = Duration.between(lastActivityTime, now).getSeconds();
                            closeDueToInactivity =
                                    (tunnel.isDSE() && durationSecs > configData.getDseInactivitySeconds()) ||
                                    (tunnel.isScanner() && durationSecs > configData.getScannerInactivitySeconds());
                        }

                        // Tunnels missing from the list are fetched one by one. A failure there
                        // goes to the handler for that tunnel only, and the loop moves on.
                        Tunnel updatedTunnel = tunnelMap.get(tunnel.getRef_id());
                        if (updatedTunnel == null) {
                            updatedTunnel = gmsService.getTunnel(tunnel.getRef_id());
                            successCount.incrementAndGet();
                            errorConsCount.set(0);
                        }
                        if (updatedTunnel.getCloseFlag() > 0 ||
                                now.isAfter(DateConverter.covertFromRFC1123String(updatedTunnel.getRequestedEndTs())) ||
                                closeDueToInactivity) {
                            // Copies the gateway's flag and end time onto the local tunnel so the
                            // log and the update below carry them.
                            tunnel.setCloseFlag(updatedTunnel.getCloseFlag());
                            tunnel.setRequestedEndTs(updatedTunnel.getRequestedEndTs());

                            LOG.debug("Closing Tunnel: {} Flag: {} Requested Time: {}", tunnel.getRef_id(), tunnel.getCloseFlag(),
                                    tunnel.getRequestedEndTs());
                            tunnel.getClient().close();
                            tunnel.setClient(null);
                            tunnel.setActualEndTs(DateConverter.convertToRFC1123String(Instant.now()));
                            // Reasons are checked in order: forced flag, completed flag,
                            // inactivity, then expiration. Example: flag 0 with the requested end
                            // passed and recent activity gives expiration; any other nonzero flag
                            // on an idle tunnel gives inactivity.
                            int closeFlag = tunnel.getCloseFlag();
                            if (closeFlag == Tunnel.CLOSE_FLAG_FORCED) {
                                tunnel.setReason(Tunnel.REASON_FORCE);
                            } else if (closeFlag == Tunnel.CLOSE_FLAG_COMPLETED) {
                                tunnel.setReason(Tunnel.REASON_COMPLETED);
                            } else if (closeDueToInactivity) {
                                tunnel.setReason(Tunnel.REASON_INACTIVITY);
                            } else {
                                tunnel.setReason(Tunnel.REASON_EXPIRATION);
                            }

                            // A failed update is only logged. The local close has already happened
                            // and the loop continues.
                            try {
                                gmsService.updateTunnel(tunnel);
                            } catch (GMSServiceException e) {
                                LOG.error("Failed to update close time for tunnel:{}", tunnel, e);
                            }
                            LOG.info("Tunnel closed: {}", tunnel.getRef_id());
                        }
                    } catch (GMSServiceException e) {
                        handleGMSException(e, tunnel);
                    }
                }
                // Runs after the loop. Tunnels marked for retry stay in the list even when closed,
                // so a later run can try to reopen them.
                tunnelsToWatch.removeIf(tunnel -> tunnel.isClosed() && !tunnel.isRetry());
            } catch (Throwable error) {
                LOG.error("Unhandled error in closed tunnel watcher", error);
            }
        }, 0L, TUNNELS_CLOSED_POLLING_PERIOD_SEC, TimeUnit.SECONDS);
    }

    /**
     * The list is fetched before the openingTunnels check, so the success and error counters still
     * move while a batch is opening.
     */
    void watchForOpenTunnels() {
        tunnelOpenWatcher.scheduleWithFixedDelay(() -> {
            if (System.currentTimeMillis() - lastPrintOpenTunnels.get() > DEBUG_PRINT_TUNNELS_PERIOD_MS) {
                LOG.debug("New scans monitoring:{}/{}", successCount, errorCount);
                lastPrintOpenTunnels.set(System.currentTimeMillis());
            }
            try {
                List<Tunnel> tunnels = null;
                try {
                    tunnels = gmsService.getTunnels();
                    successCount.incrementAndGet();
                    errorConsCount.set(0);
                } catch (GMSServiceException e) {
                    handleGMSException(e, null);
                }

                // While a batch is opening, no new tunnels are handed out; they are picked up on a
                // later run.
                if (openingTunnels) {
                    LOG.debug("Still opening tunnels. Will skip.");
                    return;
                }

                if (tunnels == null || tunnels.isEmpty()) {
                    return;
                }

                Instant now = Instant.now();
                // tunnels inside their requested time window that have neither started nor ended yet
                List<Tunnel> requestedTunnels = tunnels.stream()
                        .filter((tunnel) -> now.isAfter(DateConverter.covertFromRFC1123String(tunnel.getRequestedStartTs())) &&
                                now.isBefore(DateConverter.covertFromRFC1123String(tunnel.getRequestedEndTs())) &&
                                tunnel.getActualStartTs() == null &&
                                tunnel.getActualEndTs() == null
                        )
                        .collect(Collectors.toList());
                // Tunnels already handed out and still opening are dropped, matched with Tunnel's
                // equals. Seeing one here means the gateway has not yet recorded its start.
                boolean didRemove = requestedTunnels.removeIf(tunnelCandidate::contains);
                if (didRemove) {
                    LOG.info("Tunnel update is slower than normal.");
                    LOG.debug("Query still returned existing tunnel:{}", tunnelCandidate);
                }
                if (!requestedTunnels.isEmpty()) {
                    LOG.debug("Tunnels requested {}:", requestedTunnels.size());
                    // They are marked as candidates before the handoff, so the next run does not
                    // report them again while openTunnels works on them.
                    tunnelCandidate.addAll(requestedTunnels);
                    // complete has no effect if the future is already completed. Requests found
                    // before waitForRequestedTunnels replaces the future are then no candidates,
                    // so a later pass finds and delivers them.
                    if (!completionFuture.complete(requestedTunnels)) {
                        tunnelCandidate.removeAll(requestedTunnels);
                    }
                }
            } catch (Throwable error) {
                LOG.error("Unhandled error in open tunnel watcher", error);
            }
        }, 0L, TUNNELS_OPENED_POLLING_PERIOD_SEC, TimeUnit.SECONDS);
    }

    /**
     * Every 20 minutes, closes proxy channels whose tunnel ref id matches no watched tunnel. The
     * match is a probe Tunnel built from the ref id and compared with Tunnel's equals.
     */
    private void monitorChannels() {
        channelWatcher.scheduleWithFixedDelay(() -> {
            proxyService.adjustInactivityTimeout();
            Collection<ProxyChannel> openChannels = proxyService.getAllChannels();
            Collection<ProxyChannel> channelsToRemove = new ArrayList<>();

            if (!openChannels.isEmpty()) {
                LOG.debug("Unused channels monitoring {}", openChannels.size());
                for (ProxyChannel channel : openChannels) {
                    if (!tunnelsToWatch.contains(new Tunnel(channel.getTunnelRefId()))) {
                        try {
                            // A failed close is ignored, and the channel is still collected for
                            // removal.
                            channel.close();
                        } catch (ProxyException e) {
                            //no-op
                        }
                        channelsToRemove.add(channel);
                    }
                }

                if (!channelsToRemove.isEmpty()) {
                    for (ProxyChannel channel : channelsToRemove) {
                        LOG.debug("Cleaning channel {} for closed tunnel {}", channel.getId(), channel.getTunnelRefId());
                        // A separate list is used so the loop above never changes the collection
                        // it is iterating. Removal acts on the collection getAllChannels returned.
                        openChannels.remove(channel);
                    }
                }
                LOG.debug("Open channels remaining {}", openChannels.size());
            }
        }, 0, CHANNELS_POLLING_PERIOD_SEC, TimeUnit.SECONDS);
    }

    private void startLoggingThread() {
        // The first stats line is written right away, then one every minute at a fixed rate.
        loggingExecutor.scheduleAtFixedRate(new LoggingRunnable(this, proxyService), 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Blocks up to 30 seconds. On timeout it returns an empty list and keeps the current future.
     * After a delivery it installs a fresh future, so each completed batch is returned once.
     * Interruption and execution failures propagate.
     */
    @Override
    public List<Tunnel> waitForRequestedTunnels() throws Exception {
        List<Tunnel> listOfTunnels = new ArrayList<>();
        try {
            listOfTunnels = this.completionFuture.get(GATEWAY_WAIT_POLL_TIME_SEC, TimeUnit.SECONDS);
            this.completionFuture = new CompletableFuture<>();
        } catch (TimeoutException toe) {
            // ignore
        }
        return listOfTunnels;
    }

    @Override
    public void openTunnels(List<Tunnel> tunnels) {
        openingTunnels = true;
        final CountDownLatch connectionLatch = new CountDownLatch(tunnels.size());
        for (Tunnel tunnel : tunnels) {
            connectionPoolExecutor.submit(() -> {
                LOG.debug("Starting client for tunnel {}", tunnel.getRef_id());
                SmartEndpointSocketClient client = startSocketClient(tunnel);
                if (client != null) {
                    tunnel.setClient(client);
                    LOG.info("Tunnel opened: {}", tunnel.getRef_id());
                } else {
                    LOG.warn("Client failed to connect for tunnel {}", tunnel.getRef_id());
                    // A tunnel that failed to connect is reported as ended now, with the
                    // server-exception reason filled in with 2001, and is not watched.
                    tunnel.setActualEndTs(DateConverter.convertToRFC1123String(Instant.now()));
                    tunnel.setReason(String.format(Tunnel.REASON_SERVER_EXCEPTION, 2001));
                    try {
                        gmsService.updateTunnel(tunnel);
                    } catch (GMSServiceException e1) {
                        LOG.warn("Failed to update tunnel {}:", tunnel.getRef_id());
                    }
                }
                // watch the tunnel for unused tunnel management
                if (client != null) {
                    tunnelsToWatch.add(tunnel);
                }
                // Removed from the candidates whether it opened or failed. Either way the gateway
                // should now show an actual timestamp that excludes it from the open watcher's
                // filter.
                tunnelCandidate.remove(tunnel);
                connectionLatch.countDown();
            });
        }

        LOG.debug("Waiting until tunnels are ready");

        try {
            boolean isNormal = connectionLatch.await(TUNNELS_OPEN_TIMEOUT_SEC, TimeUnit.SECONDS);
            if (!isNormal) {
                LOG.warn("Failed to open tunnels within allocated time interval");
            } else {
                LOG.debug("Completed opening requested tunnels");
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while waiting for tunnel connections", e);
            Thread.currentThread().interrupt();
        }
        // Cleared after a timeout as well, so the watchers resume while late start tasks may still
        // be running.
        openingTunnels = false;
    }

    @Override
    public SmartEndpointSocketClient startSocketClient(Tunnel tunnel) {
        return SmartEndpointSocketClient.startClient(configData, tunnel, gmsService, proxyService);
    }

    /**
     * The scheduled jobs are interrupted immediately, but the connection pool gets a plain
     * shutdown, so queued client starts still run. Proxy shutdown comes before any watched tunnel
     * is closed.
     */
    @Override
    public void shutDown() {
        LOG.debug("Shutting down endpoint services");

        this.tunnelOpenWatcher.shutdownNow();
        this.tunnelCloseWatcher.shutdownNow();
        this.channelWatcher.shutdownNow();
        this.loggingExecutor.shutdownNow();
        this.connectionPoolExecutor.shutdown();

        LOG.debug("Shut down proxy service");
        this.proxyService.shutdown();
        LOG.debug("Scheduled services shut down");

        // close remaining tunnels
        if (!this.tunnelsToWatch.isEmpty()) {
            // A snapshot fixes which tunnels this loop closes. Each unclosed one is closed, given
            // the client-stopped reason and reported to the gateway, and a failed report is only
            // logged.
            ArrayList<Tunnel> tunnelsToWatchCopy = new ArrayList<>(this.tunnelsToWatch);

            LOG.debug("Closing open tunnels");

            for (Tunnel tunnel : tunnelsToWatchCopy) {
                if (!tunnel.isClosed()) {
                    tunnel.getClient().close();
                    LOG.debug("Tunnel closed {}:", tunnel.getRef_id());
                    tunnel.setActualEndTs(DateConverter.convertToRFC1123String(Instant.now()));
                    tunnel.setReason(Tunnel.REASON_CLIENT_STOPPED);
                    try {
                        gmsService.updateTunnel(tunnel);
                    } catch (GMSServiceException e) {
                        LOG.warn("Failed to update tunnel closed time {}:", tunnel.getRef_id());
                    }
                }
            }
        }
    }

    /**
     * Uses a temporary diagnostic tunnel that is never added to tunnelsToWatch. If the connection
     * fails, the result is a single failure message; otherwise the client is closed after the
     * diagnostic results are collected.
     */
    @Override
    public List<String> runDiagnostics(DiagnosticData dd) {
        List<String> results = new ArrayList<>();
        Tunnel tunnel = new Tunnel("diagnose");
        tunnel.setTunnelType(Tunnel.TYPE_DIAGNOSTIC);

        SmartEndpointSocketClient client = startSocketClient(tunnel);
        if (client == null) {
            LOG.error("Failed to establish the tunnel");
            results.add("Failed to establish the tunnel");
            return results;
        }

        DiagnosticClient dc = new DiagnosticClient();
        client.setDiagnosticClient(dc);
        results.addAll(dc.runDiagnostics(dd, client));
        client.close();
        return results;
    }

    /**
     * The started client is not kept or watched, so none of the watchers ever closes this tunnel.
     */
    @Override
    public void runLocalTunnel() {
        LOG.info("Smart Endpoint is running in test mode");
        Tunnel tunnel = new Tunnel("base");
        tunnel.setTunnelType(Tunnel.TYPE_LOCAL);
        this.startSocketClient(tunnel);
    }

    /**
     * Same as runLocalTunnel, except the tunnel type is DSE.
     */
    @Override
    public void runLocalDSETunnel() {
        LOG.info("Smart Endpoint is running in test mode");
        Tunnel tunnel = new Tunnel("base");
        tunnel.setTunnelType(Tunnel.TYPE_DSE);
        this.startSocketClient(tunnel);
    }

    /**
     * Returns the live list rather than a copy, so changes the caller makes are seen by both
     * watchers and the channel job.
     */
    @Override
    public List<Tunnel> getTunnelsToWatch() {
        return tunnelsToWatch;
    }

    /**
     * Logs at error level on every fifth consecutive failure, on every failure before the first
     * success, and on authorization failures. Example: consecutive failures 1–4 log at debug
     * level, 5 at error, 6–9 at debug, 10 at error. A null tunnel means the list call failed.
     */
    private void handleGMSException(GMSServiceException e, Tunnel tunnel) {
        errorConsCount.incrementAndGet();
        errorCount.incrementAndGet();
        if (errorConsCount.get() % MAX_EXCEPTIONS == 0
                || successCount.get() == 0
                || GMSServiceException.GMSServiceError.AUTHORIZATION_FAILURE == e.getErrorCode() ) {
            LOG.error(tunnel != null ? "Failed to get tunnel:" + tunnel : "Failed to get list of tunnels", e);
        } else {
            LOG.debug(tunnel != null ? "Failed to get tunnel:" + tunnel : "Failed to get list of tunnels", e);
            LOG.debug("GMS call stats: successes:{} errors: {}", this.successCount, this.errorCount);
        }
    }
}
