package com.apptimize;

class SessionListener implements SessionObserver {

    final ExperimentManager store;

    SessionListener(final ExperimentManager _store) {
        store = _store;
    }

    @Override
    public void onSessionChanged(final boolean reset, final ConfigSnapshot snapshot) {
        store.handleSyncResult(reset, snapshot);
    }

    @Override
    public void onSessionReset() {
        store.scheduleUpload();
        store.scheduleSync();
    }
}
