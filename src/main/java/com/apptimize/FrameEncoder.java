/*
 * draw() paints each window root at its screen offset into one canvas and records the status-bar
 * height. encodeFull or encodeChanges then crops the bitmap and compresses it with the configured
 * format at quality 100. Both encode methods share the previous bitmap under the object lock, so a
 * full encode also becomes the base for the next diff.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

// Draws window roots into a screenshot and compresses it, whole or only the part changed since the last frame.
class FrameEncoder {
    private final Bitmap.CompressFormat format;
    /**
     * The last frame given to either encode method, held by reference. Callers must pass a fresh
     * bitmap each frame, or the next comparison is against the same object and finds no change.
     */
    private Bitmap previous;
    /**
     * Written by draw and read by encodeFull; volatile makes the latest value visible across
     * threads.
     */
    private volatile int statusBarHeight;

    FrameEncoder(Bitmap.CompressFormat format) {
        this.format = format;
    }

    // Draws a root view where its window is on screen; a null root is skipped.
    void draw(Canvas canvas, View root) {
        if (root == null) {
            return;
        }
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // The top of the visible display frame is taken as the status-bar height, and with several
        // roots the last one drawn wins.
        statusBarHeight = visible.top;
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        // Saving and restoring keeps one root's translation from shifting the next root.
        int saved = canvas.save();
        canvas.translate(location[0], location[1]);
        root.draw(canvas);
        canvas.restoreToCount(saved);
    }

    synchronized EncodedFrame encodeFull(Bitmap bitmap, boolean ignoreStatusBar) {
        // Clamped to 0..height-1 so the crop keeps at least one row. For example, a 50-pixel
        // status bar on a 1920-high bitmap keeps rows 50 to 1919.
        int top = ignoreStatusBar ? Math.max(0, Math.min(statusBarHeight, bitmap.getHeight() - 1)) : 0;
        previous = bitmap;
        return encode(bitmap, new Rect(0, top, bitmap.getWidth(), bitmap.getHeight()));
    }

    // Null when nothing changed since the last frame.
    synchronized EncodedFrame encodeChanges(Bitmap bitmap) {
        Bitmap last = previous;
        previous = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // With no base frame or a size change, such as after a rotation, the whole frame is
        // encoded.
        if (last == null || last.getWidth() != width || last.getHeight() != height) {
            return encode(bitmap, new Rect(0, 0, width, height));
        }
        // The box starts inverted (left = width, right = 0) so that any differing pixel shrinks
        // it; right stays 0 only if no pixel differed. For example, differences only at (3,10) and
        // (7,12) give left 3, right 8, top 10, bottom 13.
        int left = width, top = height, right = 0, bottom = 0;
        int[] oldRow = new int[width];
        int[] newRow = new int[width];
        for (int y = 0; y < height; y++) {
            last.getPixels(oldRow, 0, width, 0, y, width, 1);
            bitmap.getPixels(newRow, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (oldRow[x] != newRow[x]) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    // Rows are scanned top-down, so the last differing row sets bottom directly.
                    bottom = y + 1;
                }
            }
        }
        return right == 0 ? null : encode(bitmap, new Rect(left, top, right, bottom));
    }

    private EncodedFrame encode(Bitmap bitmap, Rect bounds) {
        // Crops a new bitmap to the bounds. The EncodedFrame carries those bounds and the full
        // bitmap size alongside the compressed bytes.
        Bitmap part = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        part.compress(format, 100, data);
        return new EncodedFrame(data, bounds, bitmap.getWidth(), bitmap.getHeight());
    }
}
