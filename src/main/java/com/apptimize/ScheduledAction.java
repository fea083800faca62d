package com.apptimize;

import android.app.Activity;

// Retries the full capture once the current activity is ready (the backoff timer's task).
class ScheduledAction implements ActivityReadyListener {
    final SchedulerTask owner;

    ScheduledAction(SchedulerTask owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityReady(Activity activity) {
        owner.owner.captureWithHierarchy(activity);
    }
}
