/*
 * Trace listener that, for each entered event, fetches the tracker's dispatcher for that key and
 * flushes and tracks at the event time. Exit, start, stop and reset events are ignored. Finishing
 * notifies the completion listener if one was set.
 */
package com.apptimize;

/**
 * Listener that records each entered event through the context tracker.
 */
class TrackingListener extends TraceListener {

    private ContextInfo tracker;
    private CompletionListener listener = null;

    public TrackingListener(ContextInfo tracker) {
        this.tracker = tracker;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEnter(String key, String label, long time, Object[] args) {
        tracker.getDispatcher(key).flushAndTrack(time);
    }

    @Override
    public void onExit(String key, String label, long time, Object[] args) {

    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        // onFinish does nothing until setCompletionListener has supplied a listener.
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onReset() {
    }
}
