package com.apptimize;

// Where the app stands between its first activity and the background notice (ActivityTracker).
enum LifecycleState {
    INITIAL,
    SCHEDULED,
    DISPATCHED,
    ACTIVE
}
