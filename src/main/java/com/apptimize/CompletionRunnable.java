/*
 * Task that runs applyConfig with the stored snapshot and attributes-changed flag, then runs the
 * completion callback on the same thread, so the callback sees the config already applied.
 */
package com.apptimize;

class CompletionRunnable implements Runnable {
    final ConfigSnapshot snapshot;
    final Runnable completionCallback;
    final boolean attributesChanged;
    final ExperimentManager experimentManager;

    CompletionRunnable(ExperimentManager experimentManager, boolean attributesChanged, ConfigSnapshot snapshot, Runnable completionCallback) {
        this.experimentManager = experimentManager;
        this.attributesChanged = attributesChanged;
        this.snapshot = snapshot;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        experimentManager.applyConfig(this.attributesChanged, this.snapshot);
        // Skipped if applyConfig throws.
        completionCallback.run();
    }
}
