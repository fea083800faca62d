/*
 * When an activity becomes ready, applies a registration's styles only if the tracker's root state
 * still carries the style version stored in the registration, then pushes the updated root state
 * to the tracked screens. On a version mismatch, the styles are not applied and no screen is
 * updated.
 */
package com.apptimize;

import android.app.Activity;

class StyleVersionListener implements ActivityReadyListener {

    StyleVersionListener(final StyleRegistration registration) {
        this.registration = registration;
    }

    @Override
    public void onActivityReady(final Activity activity) {
        final int mode = Counters.mode;
        final boolean styleVersionCurrent = ValueComparator.equalsNullSafe(registration.tracker.rootState.getVersion(), registration.styleVersion);
        if (styleVersionCurrent) {
            registration.tracker.rootState.setStyles(registration.styles);
            for (final TrackedScreen target : registration.tracker.getAllTrackers()) {
                target.update(registration.tracker.rootState);
                if (mode != 0) {
                    break;
                }
            }
        }
    }

    final StyleRegistration registration;
}
