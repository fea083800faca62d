/*
 * Forwards activity lifecycle events to one shared ActivityTracker. Create marks the activity
 * resumed. Start and resume mark it resumed and track it, and pause marks it paused and tracks it.
 * Stop removes it from the tracker's created set and, if the set becomes empty, schedules
 * background handling.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallbacks implements ActivityLifecycleListener {

    final ActivityTracker tracker;

    private ActivityCallbacks(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * The marker parameter is accepted but not kept; only the tracker is stored.
     */
    ActivityCallbacks(ActivityTracker tracker, AccessMarker marker) {
        this(tracker);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.markActivityResumed(activity);
        tracker.trackActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.onActivityResumed(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        tracker.markActivityResumed(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.markActivityPaused(activity);
        tracker.trackActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean wasLast;

        // The membership test, the removal and the emptiness check all run under the tracker's
        // lock, so together they see one consistent state of the set.
        synchronized (tracker) {
            if (!tracker.createdActivities.contains(activity)) {
                return;
            }

            tracker.createdActivities.remove(activity);
            wasLast = tracker.createdActivities.isEmpty();
        }

        // Background scheduling runs after the lock has been released.
        if (wasLast) {
            tracker.scheduleBackground(tracker.isInStackTrace());
        }
    }
}
