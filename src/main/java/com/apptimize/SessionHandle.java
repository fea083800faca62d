/*
 * Exposes a session's event buffer and event sink, and a way to close the session.
 */
package com.apptimize;

public interface SessionHandle {
    EventBuffer getBuffer();

    EventSink getSink();

    void close();
}
