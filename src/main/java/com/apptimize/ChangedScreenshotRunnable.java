/*
 * Builds a screenshot payload from a bitmap and its node data, sends it through the owning
 * reporter, and advances the reporter's capture count only after a send.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

// Sends the part of the screen that changed since the last frame, if any.
class ChangedScreenshotRunnable implements Runnable {
    final ScreenshotReporter owner;
    final Bitmap shotBitmap;
    final JSONArray nodeData;

    ChangedScreenshotRunnable(ScreenshotReporter owner, Bitmap bitmap, JSONArray nodeData) {
        this.owner = owner;
        this.shotBitmap = bitmap;
        this.nodeData = nodeData;
    }

    @Override
    public void run() {
        try {
            // The next count goes into the payload, but it is stored back only once the payload is
            // sent, so a null payload leaves the count unchanged.
            int nextCount = owner.captureCount + 1;
            JSONObject payload = owner.buildPayloadFromBitmap(shotBitmap, owner.encoder, nextCount, nodeData);
            if (payload != null) {
                owner.sendJson(payload);
                owner.captureCount = nextCount;
            }
        } catch (PayloadException ex) {
            // A failed build schedules another capture after 200, in the delayer's units.
            owner.delayer.schedule(200);
        }
    }
}
