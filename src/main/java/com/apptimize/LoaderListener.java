/*
 * Forwards view-hook visibility events to ViewTracker, wrapping each element in a new ElementRef.
 * Shown elements are bound with their root view, and hidden ones are released.
 */
package com.apptimize;

import android.view.View;

// Tracks the elements the view hooks report.
class LoaderListener implements ViewCallback {
    final ViewTracker tracker;

    LoaderListener(ViewTracker tracker, ConstructorMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onElementShown(Object element, View root) {
        tracker.bindElement(new ElementRef(element), root);
    }

    @Override
    public void onElementHidden(Object element) {
        tracker.releaseElement(new ElementRef(element));
    }
}
