/*
 * When the current activity is ready, asks the screenshot reporter to capture it together with its
 * view hierarchy.
 */
package com.apptimize;

import android.app.Activity;

class ScreenshotReadyListener implements ActivityReadyListener {
    final ScreenshotReporter screenshotReporter;

    ScreenshotReadyListener(ScreenshotReporter screenshotReporter) {
        this.screenshotReporter = screenshotReporter;
    }

    @Override
    public void onActivityReady(Activity activity) {
        this.screenshotReporter.captureWithHierarchy(activity);
    }
}
