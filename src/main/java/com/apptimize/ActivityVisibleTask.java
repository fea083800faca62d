package com.apptimize;

import android.app.Activity;

// Starts tracking the activity that became visible (only the listeners when it is not enabled).
class ActivityVisibleTask implements ActivityReadyListener {
    final ViewTracker tracker;

    ActivityVisibleTask(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityReady(Activity activity) {
        TrackedScreen screen = null;
        if (tracker.isActivityEnabled(activity)) {
            tracker.getActivityBindings(activity);
            screen = tracker.getOrCreateActivityTracker(activity);
        }
        tracker.attachListeners(screen, activity.getWindow().getDecorView());
    }
}
