package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feature flags: one per experiment id that a config has carried, on while the current config
 * still carries it. State sync evaluates them for each new config before targeting.
 */
class FeatureFlagStore {
    private static final String TAG = FeatureFlagStore.class.getSimpleName();
    private static final String KEY = "flags";

    private final Storage storage;
    private final Map<String, Boolean> flags = new HashMap<>();

    FeatureFlagStore(Storage storage, ConfigProvider configProvider) {
        this.storage = storage;
        String stored = storage.getString(KEY);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> names = json.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    flags.put(name, json.getBoolean(name));
                }
            } catch (JSONException e) {
                Logger.logWarning(TAG, "Stored flags unreadable", e);
            }
        }
    }

    synchronized Map<String, Boolean> getFlags() {
        return new HashMap<>(flags);
    }

    /** Turns on the flags of the config's ids and off those of ids it no longer carries. */
    synchronized void evaluate(Set<Long> ids, Environment environment) {
        for (Map.Entry<String, Boolean> flag : flags.entrySet()) {
            flag.setValue(Boolean.FALSE);
        }
        for (Long id : ids) {
            flags.put(String.valueOf(id), Boolean.TRUE);
        }
        storage.putString(KEY, new JSONObject(flags).toString());
    }

    /** The flags as evaluated last; they replace the flags of the environment being targeted. */
    synchronized Map<String, Boolean> getAssignments() {
        return Collections.unmodifiableMap(new HashMap<>(flags));
    }
}
