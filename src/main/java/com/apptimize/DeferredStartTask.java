package com.apptimize;

class DeferredStartTask implements Runnable {

    final ExperimentStore experimentStore;

    DeferredStartTask(ExperimentStore experimentStore) {
        this.experimentStore = experimentStore;
    }

    @Override
    public void run() {
        SdkState.start(ExperimentStore.logTag, new DeferredStartAction(this));
    }
}
