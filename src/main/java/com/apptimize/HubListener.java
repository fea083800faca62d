package com.apptimize;

// Resyncs the tracked view trees when the hub asks.
class HubListener implements Runnable {
    final ViewTracker tracker;

    HubListener(ViewTracker tracker, ConstructorMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.scheduleSync();
    }
}
