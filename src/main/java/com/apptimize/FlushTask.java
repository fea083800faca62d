package com.apptimize;

/** Runs the state-sync manager's pending flush on a background thread. */
class FlushTask implements Runnable {
    final StateSyncManager owner;

    FlushTask(StateSyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SdkState.runGuarded(StateSyncManager.TAG, owner::flushPending);
    }
}
