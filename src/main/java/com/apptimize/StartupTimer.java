package com.apptimize;

import android.os.SystemClock;

/**
 * Measures one span of start-up work.
 */
class StartupTimer {
    private final long startTime = SystemClock.elapsedRealtime();

    void finish() {
        Logger.logDebug(Apptimize.logTag, String.valueOf(SystemClock.elapsedRealtime() - startTime));
    }
}
