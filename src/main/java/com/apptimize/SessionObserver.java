package com.apptimize;

/**
 * Told when state sync has published new results or finished without a merge.
 */
interface SessionObserver {
    void onSessionChanged(boolean local, ConfigSnapshot snapshot);

    void onSessionReset();
}
