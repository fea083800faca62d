package com.apptimize;

import android.app.Activity;

class StyleVersionListener implements ActivityReadyListener {

    StyleVersionListener(final StyleRegistration _registration) {
        registration = _registration;
    }

    @Override
    public void onActivityReady(final Activity activity) {
        final int mode = Counters.mode;
        final boolean styleVersionChanged = ValueComparator.equalsNullSafe(registration.tracker.timer.getVersion(), registration.styleVersion);
        if (styleVersionChanged) {
            registration.tracker.timer.setStyles(registration.styles);
            for (final TrackedScreen target : registration.tracker.getAllTrackers()) {
                target.update(registration.tracker.timer);
                if (mode != 0) {
                    break;
                }
            }
        }
    }

    final StyleRegistration registration;
}
