/*
 * Adapts SessionObserver callbacks onto an ExperimentManager. A session change passes its local
 * flag and snapshot to handleSyncResult. A reset schedules an upload first and then a sync.
 */
package com.apptimize;

class SessionListener implements SessionObserver {

    final ExperimentManager store;

    SessionListener(final ExperimentManager store) {
        this.store = store;
    }

    @Override
    public void onSessionChanged(final boolean local, final ConfigSnapshot snapshot) {
        store.handleSyncResult(local, snapshot);
    }

    @Override
    public void onSessionReset() {
        store.scheduleUpload();
        store.scheduleSync();
    }
}
