/*
 * Reacts to the lifecycle of a transport connection. On open, it builds and sends a handshake
 * object holding device and settings identifiers and two payload objects, then sends a second
 * small object. It then asks the settings store to send variable values and keys, and attaches the
 * Sink to the transport. On close, it clears the settings, detaches the Sink and notifies the
 * handler if one is set. Each incoming message is passed to the settings store.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class HandshakeCallbacks implements ConnectionListener {

    /**
     * Key and literal strings, picked by index in onOpen and onClose.
     */
    static private final String[] keys;

    static {
        // Stored XOR-encoded; decoded once when the class loads.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        keys = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            // Empty entries skip the loop because the do-while would otherwise read chars[0] of an
            // empty array.
            if (chars.length == 0) {
                keys[n] = "";
                continue;
            }
            int index = 0;
            do {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 96;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 109;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            keys[n] = new String(chars).intern();
        }
    }

    final SettingsStore settings;

    HandshakeCallbacks(SettingsStore settings) {
        this.settings = settings;
    }

    @Override
    public void onOpen() {
        JSONObject handshake = new JSONObject();

        // If any put fails, the error is logged and onOpen returns before anything is sent, so
        // neither the second object nor the value syncs go out.
        try {
            handshake.put(keys[9], keys[12]);
            handshake.put(keys[10], DeviceIds.getDeviceId());

            handshake.put(keys[6], keys[0]);
            handshake.put(keys[7], settings.deviceId);
            handshake.put(keys[4], settings.key);
            handshake.put(keys[2], new HandshakePayload(this));
            handshake.put(keys[1], new HandshakeExtras(this));
        } catch (JSONException e) {
            Logger.logError(SettingsStore.logTag, keys[3], e);
            return;
        }

        Logger.logVerbose(SettingsStore.logTag, keys[8] + handshake.toString());
        // The handshake goes out first, followed by the second object, the variable values and the
        // keys, in that order on the same transport.
        settings.transport.send(handshake);

        JSONObject authJson = new JSONObject();
        try {
            authJson.put(keys[11], keys[5]);
        } catch (JSONException e) {
            Logger.logError(SettingsStore.logTag, keys[13], e);
            return;
        }
        settings.transport.send(authJson);

        settings.sendVariableValues();
        settings.sendKeys();

        // The Sink is attached only after all of the initial messages have been handed to the
        // transport.
        Sink.attach(settings.transport);
    }

    @Override
    public void onClose() {
        Logger.logDebugForcedLocal(SettingsStore.logTag, keys[14]);

        settings.clear(false);

        Sink.detach();

        // The handler is optional; without one, close only logs, clears the settings and detaches
        // the Sink.
        if (settings.handler != null) {
            settings.handler.notifyDisconnected();
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        // Every message is forwarded together with the store's current disabled flag.
        settings.handleMessage(message, settings.disabled);
    }
}
