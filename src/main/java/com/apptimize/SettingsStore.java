package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The dashboard pairing link: its socket, the handshake (HandshakeCallbacks) and what the SDK tells the dashboard
class SettingsStore {
    static final String logTag = SettingsStore.class.getSimpleName();
    final String key;
    final String deviceId;
    final String deviceName;
    final SocketConnection transport;
    final ExperimentManager experiments;
    // Offline mode, shared with ConfigFetcher (ViewRegistry): while set the link is off
    final AtomicBoolean disabled;
    volatile SettingsHandler handler;
    private boolean connected;

    SettingsStore(String key, String deviceId, String deviceName, SocketConnection transport, ExperimentManager experiments,
                  EnvironmentOwner environment, ConfigProvider configProvider, AtomicBoolean disabled) {
        this.key = key;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.transport = transport;
        this.experiments = experiments;
        this.disabled = disabled;
    }

    synchronized void addListener(ExperimentListener listener) {
        if (handler == null) {
            handler = new SettingsHandler();
        }
        handler.add(listener);
    }

    synchronized void connect() {
        connected = true;
        transport.setListener(new HandshakeCallbacks(this), !disabled.get());
    }

    synchronized void setDisabled(boolean disabled) {
        this.disabled.set(disabled);
        if (!connected) {
            return;
        }
        if (disabled) {
            transport.stop();
        } else {
            transport.start();
        }
    }

    boolean isConnected() {
        return !disabled.get() && transport.isOpen();
    }

    void handleMessage(JSONObject message, AtomicBoolean disabled) {
        SettingsHandler listeners = handler;
        if (!disabled.get() && listeners != null) {
            // The dashboard pins an experiment to this device or lets it go (the pins end with the session, clear); any
            // other message is for the settings listeners
            if ("pin".equals(message.optString("type"))) {
                experiments.forceEnroll(message.optLong("body"));
            } else if ("unpin".equals(message.optString("type"))) {
                experiments.unpinExperiment(message.optLong("body"));
            } else {
                listeners.notifyMessage(message);
            }
        }
    }

    // The dashboard session is over: release the experiments it forced, unless asked to keep them
    void clear(boolean keepForced) {
        if (!keepForced) {
            experiments.clearPinned();
        }
    }

    void sendJson(JSONObject message) {
        if (!disabled.get()) {
            transport.send(message);
        }
    }

    // A line of text for the dashboard to show
    void sendNotice(String text) {
        send("notice", text);
    }

    // The keys of the experiments this device currently gets
    void sendKeys() {
        PendingState state = experiments.getSnapshot();
        if (state != null) {
            send("keys", new JSONArray(state.getKeyNames()));
        }
    }

    void sendVariableValues() {
        PendingState state = experiments.getSnapshot();
        if (state == null) {
            return;
        }
        JSONObject values = new JSONObject();
        try {
            for (Map.Entry<String, PageEntry> entry : state.getAllVariables().entrySet()) {
                values.put(entry.getKey(), JSONObject.wrap(entry.getValue().getValue()));
            }
        } catch (JSONException e) {
            Logger.logErrorLocal(logTag, "Bad variable value", e);
            return;
        }
        send("variables", values);
    }

    private void send(String type, Object body) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", type);
            message.put("body", body);
        } catch (JSONException e) {
            Logger.logErrorLocal(logTag, "Could not build " + type, e);
            return;
        }
        sendJson(message);
    }
}
