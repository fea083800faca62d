package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is kept of one config item between syncs: the item and the metadata that came with it.
 */
class Snapshot {
    final Event2 event;
    final JSONObject metadata;

    Snapshot(Event2 event, JSONObject metadata) {
        this.event = event;
        this.metadata = metadata;
    }

    static Snapshot create(Event2 event) {
        return new Snapshot(event, new JSONObject());
    }

    // The new version of an item keeps the metadata of its last snapshot.
    static Snapshot update(Event2 event, Snapshot last) {
        return new Snapshot(event, last.metadata);
    }

    static Snapshot fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        return new Snapshot(Event2.fromJson(json.getJSONObject("event"), config), json.optJSONObject("metadata"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", event.toJson());
        json.putOpt("metadata", metadata);
        return json;
    }
}
