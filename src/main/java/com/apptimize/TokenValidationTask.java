/*
 * Builds a JSON description of the device, sends it to the given URL through the fetcher and
 * stores in the caller's shared flag whether a connection came back.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

// Asks the server whether the pairing URL is valid for this device; a successful answer sets the flag
class TokenValidationTask implements Runnable {
    final String url;
    final ConfigFetcher fetcher;
    final Context context;
    final AtomicBoolean valid;

    TokenValidationTask(String url, ConfigFetcher fetcher, Context context, ConfigProvider configProvider, AtomicBoolean valid) {
        this.url = url;
        this.fetcher = fetcher;
        this.context = context;
        this.valid = valid;
    }

    @Override
    public void run() {
        try {
            String device = DeviceUtils.createDeviceInfoJson(context, true).toString();
            // A null connection sets the flag to false, overwriting an earlier true; when the
            // device JSON cannot be built, the flag keeps its previous value.
            valid.set(fetcher.fetchConnection(url, device) != null);
        } catch (JSONException e) {
            Logger.logError(ConfigFetcher.logTag, "Could not describe the device", e);
        }
    }
}
