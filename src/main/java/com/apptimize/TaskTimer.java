package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Runs one task once, after a delay; at most one run is pending at a time.
class TaskTimer {
    private final ScheduledExecutorService executor;
    private final Runnable task;
    private ScheduledFuture<?> pending;

    TaskTimer(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    // A run that is still pending is moved to the new time.
    synchronized void schedule(long delayMillis) {
        cancel();
        pending = executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    // Drops a pending run.
    synchronized void cancel() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    // A retry does not postpone a run that is already pending.
    synchronized void scheduleRetry(long delayMillis) {
        if (pending == null || pending.isDone()) {
            schedule(delayMillis);
        }
    }
}
