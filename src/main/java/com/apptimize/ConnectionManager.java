package com.apptimize;

import android.util.Pair;

import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.util.List;

// BinaryTransport over a WebSocket client: each start() opens a new session on the thread pool
class ConnectionManager implements BinaryTransport {
    static final String TAG = ConnectionManager.class.getSimpleName();
    final TransportListener events;
    private final URI uri;
    private final List<Pair<String, String>> headers;
    volatile TransportSession session;

    ConnectionManager(URI uri, TransportListener events, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.events = events;
        this.headers = headers;
    }

    @Override
    public TransportSession createSession() {
        TransportSession created = new TransportSession(this, uri);
        for (Pair<String, String> header : headers) {
            created.addHeader(header.first, header.second);
        }
        return created;
    }

    // A new session replaces the current one, whose later events are dropped (TransportSession)
    @Override
    public void start() {
        stop();
        session = null;
        ThreadPools.threadPool.execute(new ReconnectTask(this));
    }

    // Blocks until the session is open; a failure to open is thrown for ReconnectTask to report
    void connect() throws IOException, InterruptedException {
        TransportSession created = createSession();
        session = created;
        boolean opened = created.connectBlocking();
        if (session != created) {
            created.close(); // replaced by a later start()
        } else if (!opened) {
            Exception failure = created.failure;
            if (failure == null) {
                throw new EOFException(created.closeReason);
            }
            throw failure instanceof IOException ? (IOException) failure : IoExceptionFactory.wrapAsIoException(failure);
        }
    }

    // Closes on the pool: SocketConnection calls this under its lock, which the session's close callback takes
    @Override
    public void stop() {
        TransportSession current = session;
        if (current != null) {
            ThreadPools.threadPool.execute(current::close);
        }
    }

    @Override
    public void writeBytes(byte[] bits) {
        TransportSession current = session;
        if (current != null && current.isOpen()) {
            current.send(bits);
        }
    }

    // A binary frame has arrived
    @Override
    public void readBytes(byte[] bits) {
        events.reportMessage(bits);
    }
}
