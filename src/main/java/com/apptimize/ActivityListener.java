package com.apptimize;

import android.app.Activity;

// Receives the app-level transitions that ActivityTracker derives from the activity events.
interface ActivityListener {
    // The first activity of the app started.
    void onActivityStarted(Activity activity);

    // The app went to the background.
    void onAppBackground();

    // The app came back from the background.
    void onActivityResumed(Activity activity);
}
