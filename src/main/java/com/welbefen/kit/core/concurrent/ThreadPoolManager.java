package com.welbefen.kit.core.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The kit's shared background pools, made on first use: a cached pool for requests and loads, a
 * single thread for work that must run in order, and a scheduled pool for delayed tasks. Their
 * threads are daemons, so they never keep the process alive.
 */
public final class ThreadPoolManager {

    private static ExecutorService globalThreadPool;
    private static ExecutorService globalSingleThreadPool;
    private static ScheduledExecutorService globalScheduledThreadPool;

    private ThreadPoolManager() {
    }

    /**
     * Synchronized so concurrent first calls create a single pool; every later call returns that
     * same instance.
     */
    public static synchronized ExecutorService getGlobalThreadPool() {
        if (globalThreadPool == null) {
            globalThreadPool = Executors.newCachedThreadPool(factory("mx-pool"));
        }
        return globalThreadPool;
    }

    public static synchronized ExecutorService getGlobalSingleThreadPool() {
        if (globalSingleThreadPool == null) {
            // One thread, so tasks run one at a time in submission order.
            globalSingleThreadPool = Executors.newSingleThreadExecutor(factory("mx-single"));
        }
        return globalSingleThreadPool;
    }

    public static synchronized ScheduledExecutorService getGlobalScheduledThreadPool() {
        if (globalScheduledThreadPool == null) {
            // Two core threads; further due tasks wait for one to free up.
            globalScheduledThreadPool = Executors.newScheduledThreadPool(2, factory("mx-scheduled"));
        }
        return globalScheduledThreadPool;
    }

    private static ThreadFactory factory(final String name) {
        // A counter per factory, so each pool numbers its own threads from 1, e.g. mx-pool-1,
        // mx-pool-2.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
