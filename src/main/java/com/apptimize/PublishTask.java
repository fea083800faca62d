/*
 * Reads once whether the snapshot is local, then passes that flag and the merged snapshot to each
 * observer of the owner, in the owner's iteration order.
 */
package com.apptimize;

/**
 * Tells the session observers about the results of a merge.
 */
class PublishTask implements Runnable {
    private final StateSyncManager owner;
    private final ConfigSnapshot snapshot;

    PublishTask(StateSyncManager owner, ConfigSnapshot snapshot) {
        this.owner = owner;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        // The flag is read once before the loop, so every observer gets the same value.
        boolean local = owner.isLocalSnapshot();
        for (SessionObserver observer : owner.observers) {
            observer.onSessionChanged(local, snapshot);
        }
    }
}
