package com.apptimize;

// Fires when the background timer of ActivityTracker runs out.
class BackgroundCallback implements Runnable {
    final ActivityTracker tracker;

    BackgroundCallback(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.dispatchForeground();
    }
}
