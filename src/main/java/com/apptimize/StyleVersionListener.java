package com.apptimize;

import android.app.Activity;

class StyleVersionListener implements ActivityReadyListener {

    StyleVersionListener(final StyleRegistration _registration) {
        registration = _registration;
    }

    @Override
    public void onActivityReady(final Activity activity) {
        final int mode = Counters.mode;
        final boolean styleVersionChanged = ValueComparator.equalsNullSafe(registration.tracker.styleManager.getVersion(), registration.styleVersion);
        if (styleVersionChanged) {
            registration.tracker.styleManager.setStyles(registration.styles);
            for (final StyleTarget target : registration.tracker.getAllTrackers()) {
                target.applyStyles(registration.tracker.styleManager);
                if (mode != 0) {
                    break;
                }
            }
        }
    }

    final StyleRegistration registration;
}
