/*
 * Each reported connect is logged at info and stored, under a lock, with its remote address:port
 * and time. A failure then recomputes the failure percentage for that address:port over the stored
 * attempts and warns when it reaches the threshold. A single-thread scheduled task, started by the
 * constructor, drops attempts older than the window every half window. Because of this, the
 * percentage covers attempts from about one to one and a half windows back.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy;

import com.torbetix.security.logging.SecureLogger;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

// The purpose of this class is to track connection attempts to the destination socket from the local socket,
// and report a warning if the connections exceeds a certain failure threshold over a rolling time period.
public final class RollingThresholdLogger {
    private final SecureLogger logger;
    private final ReentrantLock reentrantLock = new ReentrantLock();
    /**
     * One thread per instance, used only for the periodic cleanup task.
     */
    private final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
    private final long expirationWindow;
    private final long cleanUpPeriod;
    private final int threshold;
    /**
     * The cleanup task replaces this list with a new one rather than editing it in place; adds and
     * replacements both happen while holding reentrantLock.
     */
    private List<ConnectionAttempt> attempts = new ArrayList<>();

    /**
     * Converts minutes to milliseconds, so 10 gives 600000, and logs through a logger for this
     * class.
     */
    RollingThresholdLogger(int timeWindowInMinutes, int threshold){
        this(TimeUnit.MINUTES.toMillis(timeWindowInMinutes), threshold, SecureLogger.getLogger(RollingThresholdLogger.class));
    }

    // Time window is in milliseconds
    RollingThresholdLogger(long timeWindow, int threshold, SecureLogger logger){
        this.expirationWindow = timeWindow;
        // A window of 600000 ms gives a cleanup every 300000 ms; a window under 2 ms gives a
        // period of 0, which scheduleAtFixedRate rejects with IllegalArgumentException.
        this.cleanUpPeriod = timeWindow/2; //Let's have the expired entries be removed at intervals of half of the time window.
        this.threshold = threshold;
        this.logger = logger;
        startMonitor();
    }

    public void reportFailure(Socket targetSocket){
        // A DSE channel or a refused connect has no target socket, so no address to record.
        if (targetSocket == null) {
            return;
        }
        // Keyed by numeric IP and port, so one host reached on two ports is counted as two
        // separate targets.
        final String remoteAddressPort = targetSocket.getInetAddress().getHostAddress() + ":" + targetSocket.getPort();
        Date timeStamp = new Date();
        logger.info("Failed to create connection to {}", remoteAddressPort);
        // The info log is written before the lock is taken, so the lock guards only the list.
        reentrantLock.lock();

        try {
            attempts.add(new ConnectionAttempt(remoteAddressPort, false, timeStamp));
            // Runs under the same lock, so the count includes the attempt just added.
            logThresholdIfNeeded(targetSocket);
        }finally {
            reentrantLock.unlock();
        }
    }

    private void logThresholdIfNeeded(Socket targetSocket){
        final String remoteAddressPort = targetSocket.getInetAddress().getHostAddress() + ":" + targetSocket.getPort();
        // totalAttempts is never empty here because reportFailure has just added a matching
        // failure, so the division below never divides by zero.
        final List<ConnectionAttempt> totalAttempts = attempts.stream().filter(attempt -> attempt.remoteAddressPort.equals(remoteAddressPort)).collect(Collectors.toList());
        final List<ConnectionAttempt> failedAttempts = totalAttempts.stream().filter(attempt -> !attempt.isSuccessful).collect(Collectors.toList());
        // 3 failures out of 4 give 0.75 * 100 = 75; the cast truncates, so 2 out of 3 gives 66,
        // not 67.
        final int failurePercentage = (int) (((double)failedAttempts.size()/totalAttempts.size()) * 100);

        // A first failure with no stored successes gives 100, so it warns for any threshold up to
        // 100; the warning repeats on each later failure while the percentage stays at or above
        // the threshold.
        if (failurePercentage >= this.threshold){
            // getHostName below may perform a reverse name lookup on the remote address.
            final String localAddressPort = targetSocket.getLocalAddress().getHostAddress() + ":" + targetSocket.getLocalPort();
            logger.warn("Passed threshold for creating a connection with host name {}, remote address and port {}, local address and port {}", targetSocket.getInetAddress().getHostName(), remoteAddressPort, localAddressPort);
        }
    }

    /**
     * Successes are only stored, never checked against the threshold; they lower the percentage
     * seen by later failures to the same address:port.
     */
    public void reportSuccess(Socket targetSocket){
        if (targetSocket == null) {
            return;
        }
        final String remoteAddressPort = targetSocket.getInetAddress().getHostAddress() + ":" + targetSocket.getPort();
        Date timeStamp = new Date();
        logger.info("Successful connection created to {}", remoteAddressPort);
        reentrantLock.lock();

        try {
            attempts.add(new ConnectionAttempt(remoteAddressPort, true, timeStamp));
        }finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Returns the live field without taking the lock; the cleanup task can swap in a new list at
     * any time.
     */
    List<ConnectionAttempt> getAttempts(){
        return attempts;
    }

    /**
     * One record per report; reportFailure reads remoteAddressPort and isSuccessful, and the
     * cleanup task reads attemptTimeStamp.
     */
    static class ConnectionAttempt{
        String remoteAddressPort;
        boolean isSuccessful;
        Date attemptTimeStamp;
        ConnectionAttempt(String remoteAddressPort, boolean isSuccessful, Date attemptTimeStamp){
            this.remoteAddressPort = remoteAddressPort;
            this.isSuccessful = isSuccessful;
            this.attemptTimeStamp = attemptTimeStamp;
        }
    }

    void startMonitor(){
        EXECUTOR_SERVICE.scheduleAtFixedRate(() -> {
            // Because after is strict, an attempt stamped exactly at the cutoff is dropped along
            // with older ones.
            final Date expirationCutoff = new Date(System.currentTimeMillis() - expirationWindow);
            reentrantLock.lock();
            try {
                // The new list is assigned under the lock, so a reporter never adds to a list that
                // is about to be discarded.
                attempts = attempts.stream()
                        .filter(attempt -> attempt.attemptTimeStamp.after(expirationCutoff))
                        .collect(Collectors.toList());

            }finally {
                reentrantLock.unlock();
            }
        }, 0, cleanUpPeriod, TimeUnit.MILLISECONDS);
    }
}
