package com.apptimize;

// The context shared by the SDK's parts: timers and clock, error reporting, the process and
// worker context, and the dashboard connect scheduler. The facade holds the one instance.
class ConfigProvider {
    // Opaque flag; stays false.
    static boolean flag;

    private final TimerProvider timerProvider = new TimerProvider();
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final ContextInfo worker = new ContextInfo(this);
    private final ConnectScheduler connectScheduler = new ConnectScheduler();
    // Set on the thread that starts the SDK, between begin- and endInitialization.
    private final ThreadLocalFlag initializing = new ThreadLocalFlag(this);

    TimerProvider getTimerProvider() {
        return timerProvider;
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    ContextInfo getWorker() {
        return worker;
    }

    ConnectScheduler getConnectScheduler() {
        return connectScheduler;
    }

    void beginInitialization() {
        initializing.set(Boolean.TRUE);
    }

    void endInitialization() {
        initializing.set(Boolean.FALSE);
    }

    boolean isInitializing() {
        return initializing.get();
    }
}
