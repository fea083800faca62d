package com.apptimize;

import android.app.Activity;

// Takes a screenshot of the changes once the current activity is ready (the delayer timer's task).
class CaptureTrigger implements ActivityReadyListener {
    final SchedulingRunnable owner;

    CaptureTrigger(SchedulingRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityReady(Activity activity) {
        owner.reporter.captureNow(activity);
    }
}
