package com.apptimize;

import org.json.JSONObject;

// Debug trace of the dashboard socket. It logs locally only, so nothing is streamed back over the socket.
class SocketTrace {
    private static final String TAG = SocketTrace.class.getSimpleName();

    static void onOpen() {
        Logger.logDebugLocal(TAG, "open");
    }

    static void onClose() {
        Logger.logDebugLocal(TAG, "close");
    }

    static void record(String label, JSONObject message) {
        Logger.logDebugLocal(TAG, label + message);
    }
}
