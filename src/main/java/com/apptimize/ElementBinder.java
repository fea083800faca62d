/*
 * Once the activity is ready, registers a shown element with the view tracker, then gets or
 * creates its element tracker over the root view and attaches listeners to that root.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// Starts tracking a shown element over the current activity.
class ElementBinder implements ActivityReadyListener {
    final ViewTracker tracker;
    final ElementRef element;
    final View root;

    ElementBinder(ViewTracker tracker, ElementRef element, View root) {
        this.tracker = tracker;
        this.element = element;
        this.root = root;
    }

    @Override
    public void onActivityReady(Activity activity) {
        // The element is held weakly, so once it has been collected there is nothing left to bind.
        if (element.get() == null) {
            return;
        }
        tracker.getElementBindings(activity, element);
        tracker.attachListeners(tracker.getOrCreateElementTracker(activity, element, root), root);
    }
}
