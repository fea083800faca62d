package com.apptimize;

/** Reports each request scheduled by the event log to the verbose log. */
final class ReportSubscribers {
    private static final String TAG = ReportSubscribers.class.getSimpleName();

    private ReportSubscribers() {
    }

    static void publish(RequestBuilder<?, ?> request) {
        Logger.logVerbose(TAG, "Request " + request.getClass().getSimpleName() + " type " + request.type);
    }
}
