package com.apptimize;

import org.json.JSONObject;

// Hears the dashboard pin an experiment to this device or let it go, in the link's own message form (SettingsStore.send);
// the pins end with the session (SettingsStore.clear)
class PinListener implements SettingsListener {
    final ExperimentManager experiments;

    PinListener(ExperimentManager experiments) {
        this.experiments = experiments;
    }

    @Override
    public void onMessage(JSONObject message) {
        String type = message.optString("type");
        if ("pin".equals(type)) {
            experiments.forceEnroll(message.optLong("body"));
        } else if ("unpin".equals(type)) {
            experiments.unpinExperiment(message.optLong("body"));
        }
    }

    @Override
    public void onExperimentsChanged() {
    }
}
