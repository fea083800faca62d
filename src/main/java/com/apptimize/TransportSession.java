package com.apptimize;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

// One WebSocket connection of a ConnectionManager. Until it opens, failures are kept for connect() to throw.
class TransportSession extends WebSocketClient {
    private final ConnectionManager manager;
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
        manager.events.reportOpen();
    }

    @Override
    public void onMessage(String message) {
        manager.events.reportMessage(message);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        manager.readBytes(data);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (opened) {
            manager.events.report(code, reason);
        } else {
            closeReason = reason;
        }
    }

    @Override
    public void onError(Exception ex) {
        if (opened) {
            manager.events.reportError(ex);
        } else {
            failure = ex;
        }
    }
}
