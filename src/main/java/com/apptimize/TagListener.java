/*
 * Re-runs targeting through the ExperimentManager with two empty maps as arguments, and does
 * nothing once the manager's shutdown flag is set.
 */
package com.apptimize;

import java.util.Collections;

/** Re-runs targeting when the tags change. */
class TagListener implements Runnable {
    final ExperimentManager store;

    TagListener(ExperimentManager store) {
        this.store = store;
    }

    @Override
    public void run() {
        if (!store.shutdown) {
            store.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        }
    }
}
