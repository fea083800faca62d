package com.apptimize;

/**
 * Target of an EventDispatcher: the state whose calls are replicated to the other processes.
 */
interface JsCallSource {
    long getStateChecksum();

    void onAppForeground();

    void onAppBackground();

    void onSessionEnd();

    void refresh();
}
