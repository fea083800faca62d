package com.apptimize;

// Source of the app-level transitions (implemented by ActivityTracker).
interface LifecycleMonitor {
    void addListener(ActivityListener listener);
}
