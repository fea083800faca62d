/*
 * Once the activity is ready, drops the element's entry from the tracker's view cache, so the
 * element is no longer tracked.
 */
package com.apptimize;

import android.app.Activity;

// Stops tracking an element that went away.
class ElementReleaser implements ActivityReadyListener {
    final ViewTracker tracker;
    final ElementRef element;

    ElementReleaser(ViewTracker tracker, ElementRef element) {
        this.tracker = tracker;
        this.element = element;
    }

    @Override
    public void onActivityReady(Activity activity) {
        tracker.viewCache.remove(element);
    }
}
