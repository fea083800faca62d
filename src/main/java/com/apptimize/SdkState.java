package com.apptimize;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs SDK work so that a failure in it is logged and never reaches the app.
 */
final class SdkState {
    // Opaque switch; stays 0.
    static int flag;

    private static final int POOL_SIZE = 4;
    private static final long KEEP_ALIVE_SECONDS = 30;

    private SdkState() {
    }

    static void runGuarded(String tag, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            Logger.logErrorForced(tag, "Uncaught error", t);
        }
    }

    /** Runs a hooked call; on failure returns the value the hooked method produced itself. */
    static Object run(String tag, Object fallback, HookInvocation invocation) {
        try {
            return invocation.call();
        } catch (Throwable t) {
            Logger.logErrorForced(tag, "Uncaught error", t);
            return fallback;
        }
    }

    /** A pool whose idle threads end; a null queue means an unbounded one. */
    static ThreadPoolExecutor createPool(String tag, BlockingQueue<Runnable> queue, ThreadFactory factory) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                queue != null ? queue : new LinkedBlockingQueue<Runnable>(), factory);
        ThreadPoolUtils.setCoreThreadTimeout(pool, true);
        Logger.logVerbose(tag, "Pool created");
        return pool;
    }
}
