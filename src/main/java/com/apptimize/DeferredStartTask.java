/*
 * Runnable that, when run, executes a DeferredStartAction for the stored ExperimentManager through
 * SdkState.runGuarded, under the manager's log tag.
 */
package com.apptimize;

class DeferredStartTask implements Runnable {

    final ExperimentManager experimentStore;

    DeferredStartTask(ExperimentManager experimentStore) {
        this.experimentStore = experimentStore;
    }

    @Override
    public void run() {
        SdkState.runGuarded(ExperimentManager.logTag, new DeferredStartAction(this));
    }
}
