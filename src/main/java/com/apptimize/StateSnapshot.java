/*
 * Keeps an immutable record of the client's sync state and turns it to and from JSON for storage
 * and upload. copyWith makes changed copies instead of editing in place, and the id set is copied
 * on the way in and out, so no caller can change it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's sync state: the last event recorded against a config, the config itself and the forced experiment ids.
 */
class StateSnapshot {
    private final String userId;
    private final String eventName;
    private final String eventValue;
    private final long timestamp;
    private final SyncItem payload;
    private final Set<Long> ids;

    StateSnapshot(String userId, String eventName, String eventValue, long timestamp, SyncItem payload, Set<Long> ids) {
        this.userId = userId;
        this.eventName = eventName;
        this.eventValue = eventValue;
        this.timestamp = timestamp;
        this.payload = payload;
        // Copying before wrapping means later changes to the caller's set do not show through
        // here.
        this.ids = Collections.unmodifiableSet(new HashSet<Long>(ids));
    }

    static StateSnapshot fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        // ids and timestamp are required, so JSON without them throws; the three strings fall back
        // to null when absent.
        JSONArray array = json.getJSONArray("ids");
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        JSONObject payload = json.optJSONObject("payload");
        return new StateSnapshot(json.optString("userId", null), json.optString("eventName", null),
                json.optString("eventValue", null), json.getLong("timestamp"),
                payload == null ? null : ConfigEvent.fromJson(payload, config), ids);
    }

    /** @return this state as JSON, as {@link #fromJson} reads it */
    JSONObject getData() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key that is put with a null value, so a null userId is simply absent
        // and fromJson reads it back as null.
        json.put("userId", userId);
        json.put("eventName", eventName);
        json.put("eventValue", eventValue);
        json.put("timestamp", timestamp);
        // A payload of any other SyncItem type is not written, so it reads back as null.
        if (payload instanceof ConfigEvent) {
            json.put("payload", ((ConfigEvent) payload).getRaw());
        }
        json.put("ids", new JSONArray(ids));
        return json;
    }

    StateSnapshot copyWith(Set<Long> forcedIds) {
        return new StateSnapshot(userId, eventName, eventValue, timestamp, payload, forcedIds);
    }

    StateSnapshot copyWith(long newTimestamp) {
        return new StateSnapshot(userId, eventName, eventValue, newTimestamp, payload, ids);
    }

    SyncItem getPayload() {
        return payload;
    }

    Long getConfigVersion() {
        // Null when there is no payload; otherwise the payload's int version, boxed as a Long.
        return payload == null ? null : Long.valueOf(payload.getVersion());
    }

    String getEventName() {
        return eventName;
    }

    String getEventValue() {
        return eventValue;
    }

    /** @return a copy that the caller may change */
    Set<Long> getIds() {
        return new HashSet<Long>(ids);
    }
}
