package com.apptimize;

import java.util.concurrent.Future;

// Starts the dashboard connection off the caller's thread; stop() drops a start that has not run.
class ConnectScheduler {
    private static final String TAG = ConnectScheduler.class.getSimpleName();
    private ReconnectCallback callback;
    private Future<?> pending;

    synchronized void setCallback(ReconnectCallback callback) {
        this.callback = callback;
    }

    synchronized void start() {
        stop();
        final ReconnectCallback target = callback;
        pending = ThreadPools.scheduler.submit(() -> SdkState.runGuarded(TAG, target::connect));
    }

    synchronized void stop() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}
