package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persisted results: the experiment results of the last sync, the custom metric values, and a
 * sequence that every change advances, so that a snapshot newer than the last upload is seen as such.
 */
class MetricsStore {
    private static final String TAG = MetricsStore.class.getSimpleName();
    private static final String KEY = "metrics";
    private static final String SEQUENCE = "sequence";
    private static final String SYNCED = "synced";
    private static final String RESULTS = "results";
    private static final String VALUES = "values";

    private final Storage storage;
    private ConfigSnapshot results = new ConfigSnapshot();
    private MetricAccumulator values = MetricAccumulator.create();
    private long sequence;
    private long syncedSequence;
    private boolean shutdown;

    MetricsStore(Storage storage, ConfigProvider configProvider) {
        this.storage = storage;
        String stored = storage.getString(KEY);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                sequence = json.getLong(SEQUENCE);
                syncedSequence = json.getLong(SYNCED);
                results = ConfigSnapshot.fromJson(json.getJSONObject(RESULTS), configProvider);
                values = MetricAccumulator.fromJson(json.getJSONObject(VALUES));
            } catch (JSONException e) {
                Logger.logWarning(TAG, "Stored metrics unreadable", e);
            }
        }
    }

    synchronized ConfigSnapshot snapshot() {
        return new ConfigSnapshot(results.getItemsById(), results.getItems(), sequence);
    }

    synchronized long getSyncedSequence() {
        return syncedSequence;
    }

    /** Keeps the results of a sync. */
    synchronized void markSynced(Map<Long, Snapshot> itemsById, List<Snapshot> items) {
        results = new ConfigSnapshot(itemsById, items, sequence);
        save();
    }

    synchronized void addValue(String name, double value) {
        values.addValue(name, value);
        changed();
    }

    synchronized void setValue(String name, double value) {
        values.setValue(name, value);
        changed();
    }

    /** Metric values count from the first enrollment on (MetricAccumulator ignores them before). */
    synchronized void recordEnrollment(long experimentId) {
        values.increment();
        changed();
    }

    /** Everything up to the snapshot's sequence has reached the server. */
    synchronized void markUploaded(ConfigSnapshot uploaded) {
        if (uploaded.getVersion() > syncedSequence) {
            syncedSequence = uploaded.getVersion();
            save();
        }
    }

    /** Writes the current state; later changes are no longer stored. */
    synchronized void shutdown() {
        save();
        shutdown = true;
    }

    private void changed() {
        sequence++;
        save();
    }

    private void save() {
        if (shutdown) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(SEQUENCE, sequence);
            json.put(SYNCED, syncedSequence);
            json.put(RESULTS, results.toJson());
            json.put(VALUES, values.toJson());
            storage.putString(KEY, json.toString());
        } catch (JSONException e) {
            Logger.logWarning(TAG, "Metrics not stored", e);
        }
    }
}
