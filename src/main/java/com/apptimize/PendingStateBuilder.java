package com.apptimize;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Rebuilds the pending state from stored data when there is no config to merge: nothing is assigned.
 */
final class PendingStateBuilder {
    private PendingStateBuilder() {
    }

    static PendingState build(SharedPreferences data, ConfigProvider config) {
        StateSnapshot state = SnapshotStore.parse(data.getString(SnapshotStore.STATE_KEY, null), config);
        if (state == null) {
            return null;
        }
        return new PendingState(state, Collections.<String, PageEntry>emptyMap(),
                Collections.<String, PageEntry>emptyMap(), new HashMap<String, Long>(),
                new HashSet<Long>(), new HashSet<String>(), new ArrayList<ExperimentBundle>());
    }
}
