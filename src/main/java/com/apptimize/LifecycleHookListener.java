package com.apptimize;

import android.app.Activity;
import android.view.View;

// Tracks fragments through the lifecycle hooks: each fragment view is a screen of its own.
class LifecycleHookListener implements FragmentListener {
    final ViewTracker tracker;

    LifecycleHookListener(ViewTracker tracker, ConstructorMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onFragmentAttached(Object fragment, Activity activity) {
        tracker.trackObject(fragment, activity);
    }

    @Override
    public void onFragmentResumed(Object fragment) {
    }

    @Override
    public void onFragmentCreated(Object fragment) {
    }

    @Override
    public void onFragmentDestroyed(Object fragment) {
        tracker.flushObject(fragment);
    }

    // A fragment in a pager is told apart by its page position.
    @Override
    public void onFragmentViewCreated(Object fragment, View view) {
        Integer position = tracker.sdkConfig.getViewHooker().getPagePosition(fragment);
        tracker.getObjectBindings(fragment, position);
        tracker.scheduleObject(fragment, view, position);
    }
}
