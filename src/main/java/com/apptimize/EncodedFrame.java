package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

// A compressed part of a screenshot: the image of `bounds` within a totalWidth x totalHeight frame.
class EncodedFrame {
    final ByteArrayOutputStream data;
    final Rect bounds;
    final int totalWidth;
    final int totalHeight;

    EncodedFrame(ByteArrayOutputStream data, Rect bounds, int totalWidth, int totalHeight) {
        this.data = data;
        this.bounds = bounds;
        this.totalWidth = totalWidth;
        this.totalHeight = totalHeight;
    }
}
