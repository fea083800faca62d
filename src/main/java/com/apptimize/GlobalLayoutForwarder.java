/*
 * Relays each Android global layout callback to the view tracker's recorder as onUiSettled.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class GlobalLayoutForwarder implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTracker viewTracker;

    GlobalLayoutForwarder(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onGlobalLayout() {
        this.viewTracker.recorder.onUiSettled();
    }
}
