package com.apptimize;

import org.json.JSONObject;

// A record that sets a view property (by binding name) to a value.
class PropertyChange extends ViewRecord {
    static final String PROPERTY = "property";
    static final String VALUE = "value";

    PropertyChange(JSONObject json) {
        super(json);
    }

    String getProperty() {
        return json.optString(PROPERTY);
    }

    Object getValue() {
        Object value = json.opt(VALUE);
        return value == JSONObject.NULL ? null : value;
    }
}
