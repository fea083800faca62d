/*
 * A timer task that, on each run, wraps itself in a RefreshRunnable and passes it to
 * SdkState.runGuarded under the socket connection's tag.
 */
package com.apptimize;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

    final SocketConnection connection;

    RefreshTask(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        SdkState.runGuarded(SocketConnection.TAG, new RefreshRunnable(this));
    }
}
