/*
 * Threads are named from ThreadPools.tag and a counter that starts at 1, so the third thread made
 * is named tag-3.
 */
package com.apptimize;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads in the background priority, numbered in creation order. */
class PoolThreadFactory implements ThreadFactory {
    /**
     * The atomic counter keeps the numbers distinct when several threads call newThread at once.
     */
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, ThreadPools.tag + "-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
