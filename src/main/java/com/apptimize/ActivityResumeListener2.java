package com.apptimize;

import android.app.Activity;

class ActivityResumeListener2 implements ActivityReadyListener {
    final ScreenshotReporter screenshotReporter;

    ActivityResumeListener2(ScreenshotReporter screenshotReporter) {
        this.screenshotReporter = screenshotReporter;
    }

    @Override
    public void onActivityReady(Activity activity) {
        this.screenshotReporter.captureWithHierarchy(activity);
    }
}
