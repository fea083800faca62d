package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One record of a bundle of visual changes, kept as its JSON; applying it may record an event.
class ViewRecord {
    static final String RECORDS = "records";
    static final String EVENT = "event";
    final JSONObject json;

    ViewRecord(JSONObject json) {
        this.json = json;
    }

    String getEvent() {
        return json.optString(EVENT, null);
    }

    // Adds this record to the records of the bundle's JSON.
    void writeJson(JSONObject dest) throws JSONException {
        JSONArray records = dest.optJSONArray(RECORDS);
        if (records == null) {
            records = new JSONArray();
            dest.put(RECORDS, records);
        }
        records.put(json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
