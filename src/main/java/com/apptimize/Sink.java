/*
 * Streams log lines as JSON over the dashboard socket: attach sets the one shared target, detach
 * clears it, and write sends a line only while a target is set and open.
 */
package com.apptimize;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

// Streams log lines to the dashboard while a session is open (HandshakeCallbacks attaches and detaches it)
class Sink {
    private static volatile SocketConnection connection;

    static void attach(SocketConnection target) {
        connection = target;
    }

    static void detach() {
        connection = null;
    }

    static void write(int level, String tag, String message, Throwable t) {
        // Read once into a local, so a detach between the check and the send cannot make the
        // target null.
        SocketConnection target = connection;
        if (target == null || !target.isOpen()) {
            return;
        }
        JSONObject line = new JSONObject();
        try {
            line.put("type", "log");
            line.put("level", level);
            line.put("tag", tag);
            line.put("message", message);
            if (t != null) {
                line.put("exception", Log.getStackTraceString(t));
            }
        } catch (JSONException e) {
            // A line that cannot be built is dropped without any logging.
            return;
        }
        target.send(line);
    }
}
