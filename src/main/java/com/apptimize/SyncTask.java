package com.apptimize;

// Brings every tracked view tree up to date with its views.
class SyncTask implements Runnable {
    final ViewTracker tracker;

    SyncTask(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        for (TrackedScreen screen : tracker.getAllTrackers()) {
            screen.sync();
        }
    }
}
