package com.apptimize;

import android.app.Activity;

import java.util.List;

// Applies the bundles of the current experiments to every tracked tree; an immediate refresh also sends the
// dashboard a new capture.
class RefreshViewsTask implements ActivityReadyListener {
    final ViewTracker tracker;
    final boolean immediate;

    RefreshViewsTask(ViewTracker tracker, boolean immediate) {
        this.tracker = tracker;
        this.immediate = immediate;
    }

    @Override
    public void onActivityReady(Activity activity) {
        List<ExperimentBundle> bundles = tracker.experimentManager.getActiveTests();
        tracker.pageHost.apply(bundles, new ApplyCallback(tracker, tracker.rootState.nextGeneration(), bundles));
        if (immediate) {
            tracker.recorder.initialize();
        }
    }
}
