package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is kept of one config item between syncs: the item and the metadata that came with it.
 */
class Snapshot {
    final Event event;
    final JSONObject metadata;

    Snapshot(Event event, JSONObject metadata) {
        this.event = event;
        this.metadata = metadata;
    }

    static Snapshot create(Event event) {
        return new Snapshot(event, new JSONObject());
    }

    // The new version of an item keeps the metadata of its last snapshot.
    static Snapshot update(Event event, Snapshot last) {
        return new Snapshot(event, last.metadata);
    }

    static Snapshot fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        return new Snapshot(Event.fromJson(json.getJSONObject("event"), config), json.optJSONObject("metadata"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", event.toJson());
        json.putOpt("metadata", metadata);
        return json;
    }
}
