/*
 * Logs verbose traces under ViewNodeTracker's tag, each as the message, a space, then the view's
 * or record's string form.
 */
package com.apptimize;

import android.view.View;

// Verbose traces of the view engine's work.
final class DebugTrace {
    private DebugTrace() {
    }

    static void traceView(String message, View view) {
        Logger.logVerbose(ViewNodeTracker.TAG, message + " " + view);
    }

    static void trace(String message, ViewRecord record) {
        Logger.logVerbose(ViewNodeTracker.TAG, message + " " + record);
    }
}
