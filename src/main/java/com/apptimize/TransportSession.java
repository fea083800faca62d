/*
 * Wraps a WebSocket client for a ConnectionManager and forwards open, text, binary, close and
 * error events only while the manager's session field still refers to this instance. Before the
 * handshake completes, close reasons and errors are stored in volatile fields rather than
 * reported, so the code that opens the session can read them.
 */
package com.apptimize;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

// One WebSocket connection of a ConnectionManager. Until it opens, failures are kept for connect() to throw;
// once the manager has replaced it, its events are dropped.
class TransportSession extends WebSocketClient {
    private final ConnectionManager manager;
    /**
     * Set on open and read by the close and error callbacks to choose between storing an event and
     * forwarding it.
     */
    private volatile boolean opened;
    volatile Exception failure;
    volatile String closeReason;

    TransportSession(ConnectionManager manager, URI uri) {
        super(uri);
        this.manager = manager;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        opened = true;
        if (current()) {
            manager.events.reportOpen();
        }
    }

    @Override
    public void onMessage(String message) {
        if (current()) {
            manager.events.reportMessage(message);
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        // Copies the remaining bytes out of the buffer before the currency check, so the buffer is
        // consumed even when the data is dropped.
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        if (current()) {
            manager.readBytes(data);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (!opened) {
            closeReason = reason;
        } else if (current()) {
            manager.events.reportClose(code, reason);
        }
    }

    @Override
    public void onError(Exception ex) {
        if (!opened) {
            failure = ex;
        } else if (current()) {
            manager.events.reportError(ex);
        }
    }

    private boolean current() {
        return manager.session == this;
    }
}
