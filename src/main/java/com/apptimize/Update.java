package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client-settings property that a config item sets; it applies when the event with its id is active.
 */
class Update {
    private final long id;
    private final String property;

    Update(long id, String property) {
        this.id = id;
        this.property = property;
    }

    long getId() {
        return id;
    }

    String getProperty() {
        return property;
    }

    static Update fromJson(JSONObject json) throws JSONException {
        return new Update(json.getLong("id"), json.optString("property", null));
    }
}
