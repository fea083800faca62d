/*
 * Shared executors created once when the class loads. There are a single-thread scheduler, a
 * single-thread executor, a pool made by SdkState.createPool with the class tag, and a
 * single-thread background executor. The pool and the background executor get their threads from
 * PoolThreadFactory.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPools {
    /**
     * The simple class name, passed to createPool as the pool's tag.
     */
    public static final String tag = ThreadPools.class.getSimpleName();
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final ThreadPoolExecutor threadPool = SdkState.createPool(tag, null, new PoolThreadFactory());
    // One thread, so that state-sync results are handled in the order they were produced.
    public static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(new PoolThreadFactory());
}
