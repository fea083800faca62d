package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// An ActivityRegistry fed by the platform's activity lifecycle callbacks instead of method hooks.
class ActivityLifecycleRegistry implements ActivityRegistry {
    final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();

    ActivityLifecycleRegistry(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleDispatcher(this, null));
    }

    @Override
    public void attachActivityHooks(Activity activity) {
        // The platform callbacks already cover every activity.
    }

    @Override
    public void addActivityListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }
}
