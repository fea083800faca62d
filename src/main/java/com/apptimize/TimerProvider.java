/*
 * Hands out task timers and connection monitors that all share one daemon scheduler thread, plus
 * daemon java.util.Timers and the wall clock.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

// Hands out the timers and the clock that the SDK's delayed work uses.
class TimerProvider {
    /**
     * A single thread, so every TaskTimer and ConnectionMonitor task runs in turn; as a daemon
     * thread, it does not keep the process alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(TimerProvider::newDaemon);

    TaskTimer createTimer(Runnable task) {
        return new TaskTimer(executor, task);
    }

    ConnectionMonitor createMonitor(ConnectionMonitorTask task) {
        return new ConnectionMonitor(executor, task);
    }

    Timer newTimer() {
        return new Timer(true);
    }

    private static Thread newDaemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }

    long current() {
        return System.currentTimeMillis();
    }
}
