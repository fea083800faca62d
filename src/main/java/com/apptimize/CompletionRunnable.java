package com.apptimize;

class CompletionRunnable implements Runnable {
    final ConfigSnapshot resultsV3;
    final Runnable completionCallback;
    final boolean needAttributesUpdateEntry;
    final ExperimentManager experimentManager;

    CompletionRunnable(ExperimentManager experimentManager, boolean needAttributesUpdateEntry, ConfigSnapshot resultsV3, Runnable completionCallback) {
        this.experimentManager = experimentManager;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        CompletionRunnable completionRunnable = this;
        completionRunnable.experimentManager.applyConfig(this.needAttributesUpdateEntry, this.resultsV3);
        completionRunnable.completionCallback.run();
    }
}
