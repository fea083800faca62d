package com.apptimize;

import org.json.JSONObject;

// A SettingsStore listener that also takes the dashboard's messages; plain ExperimentListeners hear only the end of a session
interface SettingsListener extends ExperimentListener {
    void onMessage(JSONObject message);
}
