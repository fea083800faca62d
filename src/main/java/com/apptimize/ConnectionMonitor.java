package com.apptimize;

import java.util.TimerTask;

// Lets a ConnectionMonitorTask run on a java.util.Timer, guarded like RefreshTask
class ConnectionMonitor extends TimerTask {
    final ConnectionMonitorTask task;

    ConnectionMonitor(ConnectionMonitorTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        SdkState.runGuarded(SocketConnection.TAG, task);
    }
}
