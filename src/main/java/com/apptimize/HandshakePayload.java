/*
 * Device fields of the handshake JSON, all set in the constructor: the configured device name,
 * Build.MODEL, the Android release and the SDK version.
 */
package com.apptimize;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

// The device part of the dashboard handshake
class HandshakePayload extends JSONObject {

    HandshakePayload(HandshakeCallbacks callbacks) throws JSONException {
        // JSONObject.put with a null value removes the key, so an unset device name leaves out
        // "name".
        put("name", callbacks.settings.deviceName);
        put("model", Build.MODEL);
        put("os", Build.VERSION.RELEASE);
        put("sdk", DeviceUtils.getSdkVersion());
    }
}
