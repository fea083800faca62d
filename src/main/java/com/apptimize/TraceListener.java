package com.apptimize;

// Listens to a trace of method calls: entries and exits, and the trace's start, stop, reset and end.
abstract class TraceListener {
    public abstract int getPriority();

    public abstract void onStart();

    public abstract void onEnter(String key, String label, long time, Object[] args);

    public abstract void onExit(String key, String label, long time, Object[] args);

    public abstract void setCompletionListener(CompletionListener listener);

    public abstract void onFinish();

    public abstract void onStop();

    public abstract void onReset();
}
