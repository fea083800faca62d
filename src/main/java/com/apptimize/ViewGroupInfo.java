package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

// How a container lays out and clips its children (API 18 and later).
final class ViewGroupInfo {
    private ViewGroupInfo() {
    }

    static JSONObject describe(ViewGroup group) throws JSONException {
        return new JSONObject()
                .put("layoutMode", group.getLayoutMode())
                .put("clipChildren", group.getClipChildren());
    }
}
