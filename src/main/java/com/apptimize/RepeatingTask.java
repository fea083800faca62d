package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task repeatedly with a fixed delay on a ScheduledExecutorService. The task can be
 * started, run early, given a new interval, or cancelled for good.
 */
public class RepeatingTask {
    private long intervalMillis;
    private final ScheduledExecutorService executor;
    private final Runnable task;
    private ScheduledFuture<?> future;
    long lastRunTime;
    private boolean idle = true;
    private boolean cancelled;
    private boolean runImmediately;

    RepeatingTask(ScheduledExecutorService executor, Runnable task, Long lastRunTime) {
        this.task = new SafeRunnable(this, task);
        this.executor = executor;
        if (lastRunTime != null) {
            this.lastRunTime = lastRunTime;
        }
    }

    public synchronized void cancel() {
        if (cancelled) {
            return;
        }
        cancelFuture();
        cancelled = true;
    }

    public synchronized void start() {
        if (cancelled || !idle) {
            return;
        }
        cancelFuture();
        scheduleNext();
        idle = false;
    }

    /**
     * Makes the next run happen without delay. If the task is already scheduled, it is
     * rescheduled right away; otherwise the next start runs it immediately.
     */
    public synchronized void runNow() {
        if (cancelled) {
            return;
        }
        runImmediately = true;
        if (idle) {
            return;
        }
        cancelFuture();
        scheduleNext();
    }

    public synchronized void setInterval(long intervalMillis) {
        if (cancelled) {
            return;
        }
        this.intervalMillis = intervalMillis;
        if (idle) {
            return;
        }
        cancelFuture();
        scheduleNext();
    }

    private void cancelFuture() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    private void scheduleNext() {
        if (intervalMillis <= 0) {
            return; // no interval yet: setInterval schedules the first run
        }
        long nextRunDelay = 0;
        if (runImmediately) {
            runImmediately = false;
            if (SdkState.flag != 0) {
                nextRunDelay = calculateNormalNextRun();
            }
        } else {
            nextRunDelay = calculateNormalNextRun();
        }

        future = executor.scheduleWithFixedDelay(task, nextRunDelay, intervalMillis, TimeUnit.MILLISECONDS);
    }

    private long calculateNormalNextRun() {
        long nextRunDelay = intervalMillis - (System.currentTimeMillis() - lastRunTime);
        if (nextRunDelay < 0) {
            nextRunDelay = 0;
        }
        if (nextRunDelay > intervalMillis) {
            nextRunDelay = intervalMillis;
        }
        return nextRunDelay;
    }
}
