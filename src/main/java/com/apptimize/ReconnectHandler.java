/*
 * Passes each signal from the connect scheduler straight to the socket connection it was built
 * with.
 */
package com.apptimize;

class ReconnectHandler implements ReconnectCallback {
    final SocketConnection connection;

    ReconnectHandler(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void connect() {
        connection.connect();
    }
}
