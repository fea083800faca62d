/*
 * Sends enrollment traces to Logger at debug level under one tag; the id form appends the id with
 * no separator.
 */
package com.apptimize;

/**
 * Debug trace of enrollment steps.
 */
final class DebugLog {
    private static final String TAG = DebugLog.class.getSimpleName();

    private DebugLog() {
    }

    static void log(String message) {
        Logger.logDebug(TAG, message);
    }

    static void log(String message, Long id) {
        Logger.logDebug(TAG, message + id);
    }
}
