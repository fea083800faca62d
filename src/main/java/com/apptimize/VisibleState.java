package com.apptimize;

// The last state ActivityTracker told its listeners about; FOREGROUND is set by dispatchForeground.
enum VisibleState {
    NONE,
    STARTED,
    RESUMED,
    FOREGROUND
}
