/*
 * Connects activity lifecycle events to the view tracker: creation makes the activity visible to
 * tracking, resume attaches it to the tracker's executor, pause removes it and destruction flushes
 * it. Start, stop and state saving do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ViewTrackerCallbacks implements ActivityLifecycleListener {

    final ViewTracker viewTracker;

    ViewTrackerCallbacks(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    ViewTrackerCallbacks(ViewTracker viewTracker, AccessMarker marker) {
        this(viewTracker);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        viewTracker.onActivityVisible(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        viewTracker.flushActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        viewTracker.executor.attachActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Runs on every pause, which Android delivers before stop and destroy, so the tracker
        // drops the activity before flushActivity runs at destruction.
        viewTracker.removeActivity(activity);
    }

}
