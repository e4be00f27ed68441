package com.torbetix.was.mvsa.smartendpointclient.utility;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool that runs the proxy channels' and the websocket's socket work, at most
 * maxThreads threads at once.
 */
public final class SocketThreadPool {

	private static final int DEFAULT_MAX_THREADS = 1000;
	private static volatile ThreadPoolExecutor executor;

	private SocketThreadPool() {
	}

	/** Sizes the pool; called once at start with maxThreads from the configuration. */
	public static synchronized void initialize(int maxThreads) {
		AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = runnable -> {
			Thread thread = new Thread(runnable, "socket-pool-" + count.incrementAndGet());
			// Daemon threads don't keep the JVM alive.
			thread.setDaemon(true);
			return thread;
		};
		// Core and maximum sizes are equal, so with the unbounded queue extra tasks wait instead
		// of adding threads beyond maxThreads.
		executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);
		// Idle threads end after 60 seconds, so an unused pool holds no threads.
		executor.allowCoreThreadTimeOut(true);
	}

	/** Called for every frame, so the lock is taken only while no pool exists yet. */
	public static ThreadPoolExecutor getExecutor() {
		ThreadPoolExecutor pool = executor;
		if (pool == null) {
			synchronized (SocketThreadPool.class) {
				// Checked again under the lock, so two first callers create only one pool.
				if (executor == null) {
					initialize(DEFAULT_MAX_THREADS);
				}
				pool = executor;
			}
		}
		return pool;
	}

	/** Threads in use over the maximum, from 0 to 1. */
	public static double getThreadsUsedRatio() {
		ThreadPoolExecutor pool = getExecutor();
		// getActiveCount is an estimate, so the ratio is approximate.
		return (double) pool.getActiveCount() / pool.getMaximumPoolSize();
	}

	public static String activityString() {
		ThreadPoolExecutor pool = getExecutor();
		return "active:" + pool.getActiveCount() + " pool:" + pool.getPoolSize() + " max:" + pool.getMaximumPoolSize()
				+ " queued:" + pool.getQueue().size() + " completed:" + pool.getCompletedTaskCount();
	}
}
