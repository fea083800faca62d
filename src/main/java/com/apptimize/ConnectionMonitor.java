package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;

// Runs a ConnectionMonitorTask on the timer thread, guarded like RefreshTask; each connect schedules it again
class ConnectionMonitor extends TaskTimer {
    ConnectionMonitor(ScheduledExecutorService executor, ConnectionMonitorTask task) {
        super(executor, () -> SdkState.runGuarded(SocketConnection.TAG, task));
    }
}
