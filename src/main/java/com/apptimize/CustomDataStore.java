/*
 * Keeps the records as a JSON array in memory, loaded from storage once at construction; each new
 * record is appended and the whole array is written back under one key. If the stored array cannot
 * be parsed, the problem is logged and the store starts empty, so the next record overwrites it.
 * Both methods lock the store, so an append and its write happen together.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persisted record of every request the event log processed, read back as custom data for targeting.
 */
class CustomDataStore {
    private static final String TAG = CustomDataStore.class.getSimpleName();
    private static final String KEY = "records";

    private final Storage storage;
    private final JSONArray records;

    CustomDataStore(Storage storage, ConfigProvider configProvider) {
        this.storage = storage;
        JSONArray stored = new JSONArray();
        String json = storage.getString(KEY);
        if (json != null) {
            try {
                stored = new JSONArray(json);
            } catch (JSONException e) {
                Logger.logWarning(TAG, "Stored records unreadable", e);
            }
        }
        this.records = stored;
    }

    synchronized void record(JSONObject record) {
        records.put(record);
        storage.putString(KEY, records.toString());
    }

    synchronized List<Map<String, Object>> getEntries() {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            try {
                // A record that is not a JSON object is logged and skipped, so the list can be
                // shorter than the array.
                entries.add(Collections.unmodifiableMap(JsonMapper.<String>toMap(records.getJSONObject(i))));
            } catch (JSONException e) {
                Logger.logWarning(TAG, "Record unreadable", e);
            }
        }
        return entries;
    }
}
