package com.apptimize;

// Records the events that applied visual changes carry.
class Analytics {
    final ViewTracker tracker;

    Analytics(ViewTracker tracker) {
        this.tracker = tracker;
    }

    void track(String event) {
        if (event != null) {
            tracker.experimentManager.trackEvent(event);
        }
    }
}
