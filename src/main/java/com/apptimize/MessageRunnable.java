package com.apptimize;

import org.json.JSONObject;

class MessageRunnable implements Runnable {
    MessageRunnable(MessageSource source, JSONObject message) {
        this.source = source;
        this.message = message;
    }

    @Override
    public void run() {
        ViewTracker.dispatchMessage(source.tracker, message);
    }

    final MessageSource source;
    final JSONObject message;
}
