package com.apptimize;

/**
 * Ends a sync that had no config to merge: tells the session observers, then runs the callback.
 */
class RunCallbackTask implements Runnable {
    private final StateSyncManager owner;
    private final Runnable callback;

    RunCallbackTask(StateSyncManager owner, Runnable callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        owner.refresh();
        callback.run();
    }
}
