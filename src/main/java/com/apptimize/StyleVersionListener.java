package com.apptimize;

import android.app.Activity;

class StyleVersionListener implements ActivityReadyListener {

    StyleVersionListener(final StyleRegistration registration) {
        this.registration = registration;
    }

    @Override
    public void onActivityReady(final Activity activity) {
        final int mode = Counters.mode;
        final boolean styleVersionCurrent = ValueComparator.equalsNullSafe(registration.tracker.timer.getVersion(), registration.styleVersion);
        if (styleVersionCurrent) {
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
