package com.apptimize;

// Watchdog for a connection attempt: one that has not opened when it fires is dropped and retried later
class ConnectionMonitorTask implements Runnable {
    final SocketConnection connection;

    ConnectionMonitorTask(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (!connection.isOpen()) {
            connection.disconnect();
        }
    }
}
