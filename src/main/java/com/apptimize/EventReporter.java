/*
 * Forwards a named event to an ErrorReporter as an EVENT report wrapped in a ReportTask. A null
 * name is dropped silently, and an empty query is passed on as an empty string without being
 * encoded.
 */
package com.apptimize;

class EventReporter {
    final ErrorReporter tracker;

    private EventReporter(final ErrorReporter tracker) {
        this.tracker = tracker;
    }

    public void reportEvent(final String eventName, final String query) {
        if (eventName == null) {
            return;
        }
        final String params = "".equals(query) ? "" : Encoder.encode(query);
        tracker.report(ErrorCode.EVENT, new ReportTask(this, eventName, params));
    }

    EventReporter(final ErrorReporter tracker, final ExceptionParams marker) {
        this(tracker);
    }
}
