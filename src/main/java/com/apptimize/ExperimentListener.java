package com.apptimize;

/**
 * Told when a refresh of experiments has finished.
 */
interface ExperimentListener {
    void onExperimentsChanged();
}
