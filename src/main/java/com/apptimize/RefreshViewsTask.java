package com.apptimize;

import android.app.Activity;

// Evaluates the changes on every tracked tree again; an immediate refresh also sends the dashboard a new capture.
class RefreshViewsTask implements ActivityReadyListener {
    final ViewTracker tracker;
    final boolean immediate;

    RefreshViewsTask(ViewTracker tracker, boolean immediate) {
        this.tracker = tracker;
        this.immediate = immediate;
    }

    @Override
    public void onActivityReady(Activity activity) {
        for (TrackedScreen screen : tracker.getAllTrackers()) {
            screen.update(tracker.timer);
        }
        if (immediate) {
            tracker.recorder.initialize();
        }
    }
}
