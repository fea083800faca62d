/*
 * A scroll in an observed view tree only asks the tracker to schedule a sync; the callback itself
 * does no view work.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

// Scrolling brings views into the tracked trees.
class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
    final ViewTracker tracker;

    ScrollChangedListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.scheduleSync();
    }
}
