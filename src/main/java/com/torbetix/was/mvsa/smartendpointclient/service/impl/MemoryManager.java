/*
 * Watches heap use and reacts when it gets high. initialize picks the first heap memory pool that
 * supports usage thresholds, arms its after-collection threshold, and registers this object as a
 * listener on the platform memory bean. When that threshold is crossed, handleNotification asks
 * the ProxyServiceImpl to adjust its inactivity timeout, raises the threshold by five percentage
 * points, and may write a heap dump. It then arms the pool again at the new level. initialize must
 * run first, because theService and configData are null until then.
 */
package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

public class MemoryManager implements NotificationListener {
    private static final SecureLogger LOG = SecureLogger.getLogger(MemoryManager.class);
    private MemoryPoolMXBean memoryBean;
    private static final int MEMORY_THRESHOLD_INITITAL = 10;
    /**
     * Percentage of the pool's maximum that triggers a notification: it starts at 10 and is raised
     * by each notification.
     */
    private int memoryThreshold = MEMORY_THRESHOLD_INITITAL;
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
    private static final String HEAP_DUMP_FILE = "logs/heap_%d.hprof";
    private ProxyServiceImpl theService;

    private ConfigData configData;

    public void initialize(ProxyServiceImpl service, ConfigData configData) {
        this.configData = configData;
        this.theService = service;

        try {
            memoryBean = ManagementFactory.getMemoryPoolMXBeans().stream()
                    .filter(pool -> pool.getType() == MemoryType.HEAP)
                    .filter(MemoryPoolMXBean::isUsageThresholdSupported)
                    .findFirst()
                    .orElseThrow(() -> new Exception("Failed to find memory bean"));

            setMemoryThreshold();

            // Get the platform MemoryMXBean
            NotificationEmitter notificationEmitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();

            notificationEmitter.addNotificationListener(this, null, null);
        } catch (Exception e) {
            // If no suitable pool exists, or registering the listener fails, this is only logged.
            // memoryBean may then still be null, and setMemoryThreshold does nothing.
            LOG.warn("Failed to find memory bean");
        }
    }

    public void setMemoryThreshold() {
        if (memoryBean != null) {
            //memoryThreshold has the % of the max memory to alert
            long value = (long) Math.floor(memoryBean.getUsage().getMax() * memoryThreshold / 100);
            memoryBean.setCollectionUsageThreshold(value);
        }
    }

    /**
     * Used heap as a whole percentage of the maximum heap, for example (512 MB − 128 MB) × 100 /
     * 1024 MB = 37 after integer division.
     */
    public static int getMemoryUsage() {
        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        long max = Runtime.getRuntime().maxMemory();
        return (int) ((total - free) * 100 / max);
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notification.getType())) {
            int memoryUsed = getMemoryUsage();
            // Only collection-threshold notifications are handled; any other notification type is
            // ignored.
            LOG.info("Reached memory usage thereshold:" + this.memoryThreshold +
                    " Memory Used perc:" + memoryUsed);
            theService.adjustInactivityTimeout();

            //Max out at 90 %
            if (memoryThreshold < 90) {
                memoryThreshold += 5;
            }

            // A dump is taken only when the configured threshold is between 1 and 99 and current
            // use is above it; 0 or 100 and above turn dumps off.
            if (memoryUsed > configData.getMemoryDumpThreshold() && configData.getMemoryDumpThreshold() > 0 &&
                    configData.getMemoryDumpThreshold() < 100) {
                LOG.info("Memory used:" + memoryUsed + " exceeds heap dump threshold:" +
                        configData.getMemoryDumpThreshold());
                dumpHeap();
            }
            // Arms the pool again at the raised percentage, so the next notification needs higher
            // memory use.
            setMemoryThreshold();
        }
    }

    public static void dumpHeap() {
        try {
            // The HotSpotDiagnosticMXBean is reached by reflection, so a JDK without that class
            // (for example a stripped one) fails here instead of at class loading
            Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            Object hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, clazz);
            Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
            // The name uses the current time in milliseconds and a path relative to the working
            // directory, so the logs directory must already exist.
            String fileName = String.format(HEAP_DUMP_FILE, System.currentTimeMillis());

            // The true argument asks for live objects only, which makes the JVM run a full
            // collection before dumping.
            m.invoke(hotspotMBean, fileName, true);

        } catch (ClassNotFoundException e) {
            LOG.warn("Failed to do heap dump: class com.sun.management.HotSpotDiagnosticMXBean not found");
        } catch (Throwable t) {
            LOG.warn("Failed to do heap dump", t);
        }
    }
}
