/*
 * Defers sending one activity's view hierarchy: run() calls ScreenshotReporter.sendViewHierarchy
 * with the activity captured at construction.
 */
package com.apptimize;

import android.app.Activity;

class HierarchyRunnable implements Runnable {
    final ScreenshotReporter owner;
    final Activity activity;

    HierarchyRunnable(ScreenshotReporter owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void run() {
        owner.sendViewHierarchy(activity);
    }
}
