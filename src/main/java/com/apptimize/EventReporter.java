package com.apptimize;

class EventReporter {
    final ErrorTracker tracker;

    private EventReporter(final ErrorTracker _tracker) {
        tracker = _tracker;
    }

    public void reportEvent(final String eventName, final String query) {
        if (eventName == null) {
            return;
        }
        final String params = "".equals(query) ? "" : Encoder.encode(query);
        tracker.report(ErrorCode.EVENT, new ReportTask(this, eventName, params));
    }

    EventReporter(final ErrorTracker _tracker, final ExceptionParams marker) {
        this(_tracker);
    }
}
