package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a condition takes the value it tests from. Written back under the JSON key it was read from.
 */
abstract class ValueSource {
    private final String jsonKey;
    final String name;

    ValueSource(String jsonKey, String name) {
        this.jsonKey = jsonKey;
        this.name = name;
    }

    void writeJson(JSONObject json) throws JSONException {
        json.put(jsonKey, name);
    }

    abstract Object getValue(Environment environment);

    boolean isVersion(Environment environment) {
        return false;
    }

    void reportMissing() {
        Logger.logDebug(Condition.logTag, "No value for " + name);
    }
}
