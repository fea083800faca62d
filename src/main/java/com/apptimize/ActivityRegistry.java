package com.apptimize;

import android.app.Activity;

// Where activity lifecycle listeners are registered.
interface ActivityRegistry {
    void attachActivityHooks(Activity activity);

    void addActivityListener(ActivityLifecycleListener listener);
}
