package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a value entry back from the JSON that {@link PageEntry#getJson()} writes.
 */
final class KeyUtil {
    static int flowFlag;

    private KeyUtil() {
    }

    static PageEntry fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        return PageEntry.fromJson(json);
    }
}
