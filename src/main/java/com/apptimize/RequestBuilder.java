/*
 * Collects the fields every queued request carries through chainable setters. Each setter returns
 * self(), so a call chain keeps the subclass type until the subclass's build() turns the collected
 * values into an entry.
 */
package com.apptimize;

import java.util.Map;

/**
 * Base of the request builders: the sequence, clock and attribute fields every queued request carries.
 */
public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends RequestEntry> {
    /**
     * The request kind; RequestEntry copies it unchanged.
     */
    int type;
    long sequence;
    long timestamp;
    long clientTime;
    long elapsedRealtime;
    long clockOffset;
    /**
     * May stay null if the setter is never called; RequestEntry then uses an empty map for its
     * headers.
     */
    Map<String, Object> attributeSnapshot;

    protected abstract T self();

    public abstract E build();

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public T setClientTime(long clientTime) {
        this.clientTime = clientTime;
        return self();
    }

    public T setElapsedRealtime(long elapsedRealtime) {
        this.elapsedRealtime = elapsedRealtime;
        return self();
    }

    public T setClockOffset(long clockOffset) {
        this.clockOffset = clockOffset;
        return self();
    }

    public T setAttributeSnapshot(Map<String, Object> attributeSnapshot) {
        this.attributeSnapshot = attributeSnapshot;
        return self();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getElapsedRealtime() {
        return elapsedRealtime;
    }
}
