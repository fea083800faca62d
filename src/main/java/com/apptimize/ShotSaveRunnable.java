/*
 * Holds one screenshot send so it can run later on another thread. It passes the saved activity
 * and bitmap to the reporter's sendScreenshot with null as the third argument and true as the
 * fourth.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ShotSaveRunnable implements Runnable {
    final Activity activity;
    final Bitmap shotBitmap;
    final ScreenshotReporter owner;

    ShotSaveRunnable(ScreenshotReporter screenshotReporter, Activity activity, Bitmap bitmap) {
        this.owner = screenshotReporter;
        this.activity = activity;
        this.shotBitmap = bitmap;
    }

    @Override
    public void run() {
        this.owner.sendScreenshot(this.activity, this.shotBitmap, null, true);
    }
}
