package com.apptimize;

// Refreshes the tracked views when the experiments change.
class OutboxListener implements ExperimentListener {
    final ViewTracker tracker;

    OutboxListener(ViewTracker tracker, ConstructorMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onExperimentsChanged() {
        tracker.refresh();
    }
}
