/*
 * Forwards each transport event to the matching callback of its connection, with no filtering or
 * buffering; text and binary messages take separate overloads.
 */
package com.apptimize;

// Forwards the events of a BinaryTransport to its SocketConnection
class TransportListener {
    final SocketConnection connection;

    TransportListener(SocketConnection connection) {
        this.connection = connection;
    }

    void reportOpen() {
        connection.onSocketOpen();
    }

    void reportMessage(String message) {
        connection.onTextMessage(message);
    }

    void reportMessage(byte[] message) {
        connection.onBinaryMessage(message);
    }

    void reportClose(int code, String reason) {
        connection.onSocketClose(code, reason);
    }

    void reportError(Exception e) {
        connection.onSocketError(e);
    }
}
