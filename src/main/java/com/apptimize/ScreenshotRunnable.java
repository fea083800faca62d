/*
 * Carries a bitmap already captured for one activity, with its node data, so that sending them can
 * run later as a task.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotRunnable implements Runnable {
    final ScreenshotReporter owner;
    final Activity activity;
    final Bitmap shotBitmap;
    final JSONArray nodeData;

    ScreenshotRunnable(ScreenshotReporter owner, Activity activity, Bitmap bitmap, JSONArray nodeData) {
        this.owner = owner;
        this.activity = activity;
        this.shotBitmap = bitmap;
        this.nodeData = nodeData;
    }

    @Override
    public void run() {
        // Sends the stored bitmap and node data, with the last argument fixed at false.
        owner.sendScreenshot(activity, shotBitmap, nodeData, false);
    }
}
