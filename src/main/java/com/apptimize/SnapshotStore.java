package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current StateSnapshot in memory and keeps a copy of it in storage.
 */
class SnapshotStore {
    private static final String TAG = SnapshotStore.class.getSimpleName();
    static final String STATE_KEY = "state";
    private static final String LOCAL_STATE_KEY = "localState";

    private final Storage cache;
    private final String key;
    private StateSnapshot current;

    SnapshotStore(Storage cache, ConfigProvider config, boolean local) {
        this.cache = cache;
        this.key = local ? LOCAL_STATE_KEY : STATE_KEY;
        this.current = parse(cache.getString(key), config);
    }

    /** @return the state stored as this JSON text, or null if there is none or it is unreadable */
    static StateSnapshot parse(String json, ConfigProvider config) {
        if (json == null) {
            return null;
        }
        try {
            return StateSnapshot.fromJson(new JSONObject(json), config);
        } catch (JSONException e) {
            Logger.logWarning(TAG, "stored state unreadable", e);
            return null;
        }
    }

    synchronized StateSnapshot getCurrent() {
        return current;
    }

    /** Makes the snapshot current and stores it. */
    synchronized void push(StateSnapshot snapshot) {
        current = snapshot;
        try {
            cache.putString(key, snapshot.getData().toString());
        } catch (JSONException e) {
            Logger.logWarning(TAG, "state not stored", e);
        }
    }

    /** Removes the stored copy; the snapshot stays current in memory. */
    synchronized void discard() {
        cache.putString(key, null);
    }

    /** Forgets the current snapshot in memory. */
    synchronized void reset() {
        current = null;
    }
}
