/*
 * JSON object that captures a view's scroll offsets and keeps references to the view and its
 * tracker.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollStateJson extends JSONObject {
    final View view;
    final ViewNodeTracker host;

    /**
     * Offsets are read once, at construction, and do not follow later scrolling.
     */
    ScrollStateJson(ViewNodeTracker host, View view) throws JSONException {
        this.host = host;
        this.view = view;
        this.put("", view.getScrollX());
        this.put("", view.getScrollY());
    }
}
