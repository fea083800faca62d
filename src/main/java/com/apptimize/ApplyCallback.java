package com.apptimize;

import java.util.List;

// Run by PageHost when the bundles of a generation are ready: they are applied on the main thread.
class ApplyCallback extends StyleRegistration implements Runnable {
    ApplyCallback(ViewTracker tracker, Integer generation, List<ExperimentBundle> bundles) {
        super(tracker, generation, bundles);
    }

    @Override
    public void run() {
        tracker.executor.post(new StyleVersionListener(this));
    }
}
