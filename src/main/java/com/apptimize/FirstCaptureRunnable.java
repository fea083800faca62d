/*
 * Defers one screenshot send. The constructor keeps the reporter, activity, bitmap and node data,
 * and run() passes them to ScreenshotReporter.sendScreenshot with its boolean argument set to
 * true.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class FirstCaptureRunnable implements Runnable {
    final ScreenshotReporter owner;
    final JSONArray nodeData;
    final Activity activity;
    final Bitmap shotBitmap;

    FirstCaptureRunnable(ScreenshotReporter owner, JSONArray nodeData, Activity activity, Bitmap bitmap) {
        this.owner = owner;
        this.nodeData = nodeData;
        this.activity = activity;
        this.shotBitmap = bitmap;
    }

    @Override
    public void run() {
        owner.sendScreenshot(activity, shotBitmap, nodeData, true);
    }
}
