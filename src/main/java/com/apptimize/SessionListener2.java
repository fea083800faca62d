package com.apptimize;

/**
 * Runs after a refresh of experiments: tells the experiment and processed listeners.
 */
class SessionListener2 implements Runnable {
    private final ExperimentManager owner;

    SessionListener2(ExperimentManager owner) {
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
