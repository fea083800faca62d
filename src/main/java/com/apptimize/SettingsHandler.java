package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

// The listeners of a SettingsStore
class SettingsHandler {
    private final List<ExperimentListener> listeners = new CopyOnWriteArrayList<>();

    void add(ExperimentListener listener) {
        listeners.add(listener);
    }

    void notifyMessage(JSONObject message) {
        for (ExperimentListener listener : listeners) {
            if (listener instanceof SettingsListener) {
                ((SettingsListener) listener).onMessage(message);
            }
        }
    }

    // The dashboard session is over, and so are the experiments it forced
    void notifyDisconnected() {
        for (ExperimentListener listener : listeners) {
            listener.onExperimentsChanged();
        }
    }
}
