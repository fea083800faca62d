package com.apptimize;

import java.util.HashMap;

// Report parameters of an event report (EventReporter).
class ReportTask extends HashMap<String, Object> {
    final EventReporter reporter;

    ReportTask(EventReporter reporter, String eventName, String query) {
        this.reporter = reporter;
        put("event", eventName);
        put("query", query);
    }
}
