/*
 * Serves as the connection factory for the dashboard socket: every connect call opens a new
 * ConnectionManager with the given URI, listener and headers.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

// The transport factory AppInitTask gives the dashboard SocketConnection
class AppInitCallback implements ConnectionFactory {
    final AppInitTask task;

    AppInitCallback(AppInitTask task) {
        this.task = task;
    }

    @Override
    public BinaryTransport connect(URI uri, TransportListener listener, List<Pair<String, String>> headers) {
        return new ConnectionManager(uri, listener, headers);
    }
}
