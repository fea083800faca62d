/*
 * Under the owner's lock, a recorded state becomes current and its config is merged. This happens
 * only if the current snapshot does not carry a higher payload version. So a task that was created
 * earlier but runs later does not overwrite newer state.
 */
package com.apptimize;

import java.util.Set;

/**
 * Makes a newly recorded state current and merges its config, unless a newer config arrived meanwhile.
 */
class MergeTask implements Runnable {
    private final StateSyncManager owner;
    private final int version;
    private final StateSnapshot snapshot;
    private final ConfigEvent configEvent;
    private final ConfigSnapshot results;
    private final Set<Long> keys;
    private final Environment environment;

    MergeTask(StateSyncManager owner, int version, StateSnapshot snapshot, ConfigEvent configEvent,
              ConfigSnapshot results, Set<Long> keys, Environment environment) {
        this.owner = owner;
        this.version = version;
        this.snapshot = snapshot;
        this.configEvent = configEvent;
        this.results = results;
        this.keys = keys;
        this.environment = environment;
    }

    @Override
    public void run() {
        // Locking on the owner makes the version check, the push and the merge one step, so two
        // tasks cannot both pass the check and then push in the wrong order.
        synchronized (owner) {
            StateSnapshot latest = owner.getCurrentSnapshot();
            // Equal versions still go ahead: with current version 5, a task of version 5 pushes,
            // while with current version 6 it returns. A missing snapshot or payload never blocks.
            if (latest != null && latest.getPayload() != null && latest.getPayload().getVersion() > version) {
                return;
            }
            owner.currentSnapshot.push(snapshot);
            owner.mergeSnapshot(configEvent, results, snapshot, keys, environment);
        }
    }
}
