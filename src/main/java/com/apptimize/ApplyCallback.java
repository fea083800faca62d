package com.apptimize;

import java.util.List;

// Run by PageHost when the bundles of a generation are ready: they are applied on the main thread.
class ApplyCallback implements Runnable {
    final ViewTracker tracker;
    final Integer generation;
    final List<ExperimentBundle> bundles;

    ApplyCallback(ViewTracker tracker, Integer generation, List<ExperimentBundle> bundles) {
        this.tracker = tracker;
        this.generation = generation;
        this.bundles = bundles;
    }

    @Override
    public void run() {
        tracker.executor.post(new StyleVersionListener(new StyleRegistration(tracker, generation, bundles)));
    }
}
