/*
 * Runnable that passes its stored JSON message to the tracker of its SettingsChangeListener on
 * whichever thread runs it.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageRunnable implements Runnable {
    MessageRunnable(SettingsChangeListener source, JSONObject message) {
        this.source = source;
        this.message = message;
    }

    @Override
    public void run() {
        source.tracker.applyJson(message);
    }

    final SettingsChangeListener source;
    final JSONObject message;
}
