package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class ActivityLifecycleListener2 implements ActivityLifecycleListener {
    final ExperimentManager store;

    ActivityLifecycleListener2(ExperimentManager _store) {
        store = _store;
    }

    @Override
    public void onAppBackground() {
        if (store.shutdown) {
            return;
        }
        store.eventLog.onAppBackground();
        store.uploader.onAppBackground();
        store.setActivityTransitionCount(-1);
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        if (store.shutdown) {
            return;
        }
        store.eventLog.onActivityChanged();
        if (!store.enabled || DeviceUtils.isActivityExplicitlyEnabled(activity)) {
            store.updateExperiments(Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap());
        }
        store.setActivityTransitionCount(1);
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        if (store.shutdown) {
            return;
        }
        store.eventLog.onActivityChanged();
        store.setActivityTransitionCount(1);
    }
}
