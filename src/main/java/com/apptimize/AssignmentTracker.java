/*
 * Keeps, per experiment id, the time the user was first assigned and whether the user has
 * participated, loading both from storage once in the constructor. After every change, save writes
 * them back to storage as one JSON string. apply and markAssigned only add entries and never
 * remove any. Every method that reads or changes the map or the set is synchronized, so calls from
 * different threads do not interleave.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers, per experiment id, when the user was first assigned to it and whether the user has
 * participated in it.
 */
class AssignmentTracker {
    private static final String TAG = AssignmentTracker.class.getSimpleName();
    private static final String KEY = "assignments";
    private static final String TIMES = "times";
    private static final String PARTICIPATED = "participated";

    private final Storage storage;
    private final Map<Long, Long> assignmentTimes = new HashMap<>();
    private final Set<Long> participated = new HashSet<>();

    AssignmentTracker(Storage storage, ConfigProvider configProvider) {
        this.storage = storage;
        String stored = storage.getString(KEY);
        if (stored != null) {
            // If parsing fails partway through, the entries read up to that point stay loaded; for
            // example, the times are kept when the participated array is missing.
            try {
                JSONObject json = new JSONObject(stored);
                JSONObject times = json.getJSONObject(TIMES);
                Iterator<String> ids = times.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    // A key that is not a number makes Long.valueOf throw NumberFormatException,
                    // which the catch below handles.
                    assignmentTimes.put(Long.valueOf(id), times.getLong(id));
                }
                JSONArray participatedIds = json.getJSONArray(PARTICIPATED);
                for (int i = 0; i < participatedIds.length(); i++) {
                    participated.add(participatedIds.getLong(i));
                }
            } catch (JSONException | NumberFormatException e) {
                Logger.logWarning(TAG, "Stored assignments unreadable", e);
            }
        }
    }

    /** Records the assignment time of every experiment the snapshot enrolls in. */
    synchronized void apply(PendingState snapshot) {
        boolean changed = false;
        for (Long id : snapshot.getKeyIds()) {
            // The |= operator evaluates assign for every id, so each one gets a time, and the
            // snapshot is saved once at the end only if at least one id was new.
            changed |= assign(id);
        }
        if (changed) {
            save();
        }
    }

    /** Marks participation in the experiment; true the first time. */
    synchronized boolean markAssigned(long experimentId) {
        // Both calls run before the check below. For a new id 42, both give true, the state is
        // saved and the method returns true; a second call gives false twice, saves nothing and
        // returns false.
        boolean assigned = assign(experimentId);
        boolean isNew = participated.add(experimentId);
        if (assigned || isNew) {
            save();
        }
        return isNew;
    }

    synchronized Map<Long, Long> getAssignmentTimes() {
        // Returns a copy, so the caller can read or change it without holding the lock and without
        // touching the tracker's state.
        return new HashMap<>(assignmentTimes);
    }

    synchronized boolean getParticipationState(long experimentId) {
        return participated.contains(experimentId);
    }

    private boolean assign(Long id) {
        // The first timestamp stays: a later assignment of the same id neither overwrites it nor
        // triggers a save.
        if (assignmentTimes.containsKey(id)) {
            return false;
        }
        assignmentTimes.put(id, System.currentTimeMillis());
        return true;
    }

    private void save() {
        try {
            JSONObject json = new JSONObject();
            json.put(TIMES, JsonMapper.toJsonObject(assignmentTimes));
            json.put(PARTICIPATED, new JSONArray(participated));
            storage.putString(KEY, json.toString());
        } catch (JSONException e) {
            // A failed write is only logged; the in-memory state stays, and the next change tries
            // to write it all again.
            Logger.logWarning(TAG, "Assignments not stored", e);
        }
    }
}
