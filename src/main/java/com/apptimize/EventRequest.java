/*
 * Builds a tracked event's entry: create sets type 1, and build copies the source onto the entry
 * the base builder returns.
 */
package com.apptimize;

/** A tracked event: its name, its source and its parameters. */
class EventRequest extends ParamsBuilder<EventRequest> {
    private EventSource source;

    static EventRequest create() {
        EventRequest request = new EventRequest();
        request.type = 1;
        return request;
    }

    EventRequest setSource(EventSource source) {
        this.source = source;
        return this;
    }

    @Override
    protected EventRequest self() {
        return this;
    }

    @Override
    public ParamsEntry build() {
        // The source is set on the entry after the base builder has filled in the shared fields.
        ParamsEntry entry = super.build();
        entry.source = source;
        return entry;
    }
}
