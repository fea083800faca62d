package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The config part of the dashboard handshake: its version and the experiments this device is in
class HandshakeExtras extends JSONObject {

    HandshakeExtras(HandshakeCallbacks callbacks) throws JSONException {
        ExperimentManager experiments = callbacks.settings.experiments;
        put("configVersion", experiments.getConfigVersion());
        put("enrolled", new JSONArray(experiments.getEnrolledIds()));
    }
}
