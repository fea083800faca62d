/*
 * Reacts to app lifecycle for the experiment manager. Going to the background flushes the event
 * log batch, tells the uploader and lowers the pending count by one. Starting or resuming an
 * activity sends a heartbeat and raises it by one, and a start may also refresh experiments. Each
 * method does nothing once the manager has shut down.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class ExperimentActivityListener implements ActivityListener {
    final ExperimentManager store;

    ExperimentActivityListener(ExperimentManager experimentManager) {
        store = experimentManager;
    }

    @Override
    public void onAppBackground() {
        if (store.shutdown) {
            return;
        }
        store.eventLog.flushBatch();
        store.uploader.onAppBackground();
        store.onPendingChanged(-1);
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        if (store.shutdown) {
            return;
        }
        store.eventLog.sendHeartbeat();
        // A start refreshes with empty maps when the manager is not enabled, or when the activity
        // is explicitly enabled.
        if (!store.enabled || DeviceUtils.isActivityExplicitlyEnabled(activity)) {
            store.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        }
        store.onPendingChanged(1);
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (store.shutdown) {
            return;
        }
        store.eventLog.sendHeartbeat();
        store.onPendingChanged(1);
    }
}
