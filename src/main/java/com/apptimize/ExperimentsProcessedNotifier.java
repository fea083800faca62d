package com.apptimize;

/**
 * Runs after a refresh of experiments: tells the experiment and processed listeners.
 */
class ExperimentsProcessedNotifier implements Runnable {
    private final ExperimentManager owner;

    ExperimentsProcessedNotifier(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (ExperimentListener listener : owner.experimentListeners) {
            listener.onExperimentsChanged();
        }
        for (Apptimize.OnExperimentsProcessedListener listener : owner.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
