/*
 * Stores the outcome of a JSON request in the shared AtomicReference. A success stores its
 * connection, and a failure sets the reference to null. Skipped and not-modified answers leave it
 * as it was.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// Hands the answered connection back to ConfigFetcher.fetchConnection
class ConnectionCallback implements ResponseCallback<JSONObject> {
    final ConfigFetcher fetcher;
    final AtomicReference<HttpURLConnection> result;

    ConnectionCallback(ConfigFetcher fetcher, AtomicReference<HttpURLConnection> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void onSkipped() {
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        result.set(connection);
    }

    @Override
    public void onFailure() {
        // A failure overwrites any connection stored earlier.
        result.set(null);
    }
}
