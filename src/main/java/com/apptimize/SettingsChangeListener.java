package com.apptimize;

import android.app.Activity;

import java.util.Collections;

import org.json.JSONObject;

// Hears the dashboard: a message carries visual changes to preview and how many screenshots it expects.
class SettingsChangeListener implements SettingsListener {
    final ViewTracker tracker;

    SettingsChangeListener(ViewTracker tracker, ConstructorMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onMessage(final JSONObject message) {
        tracker.executor.post(new ActivityReadyListener() {
            @Override
            public void onActivityReady(Activity activity) {
                tracker.applyConfig(activity, message);
            }
        });
        tracker.executor.execute(new MessageRunnable(this, message));
    }

    // The preview is over: its changes are taken off.
    @Override
    public void onExperimentsChanged() {
        tracker.executor.execute(new Runnable() {
            @Override
            public void run() {
                tracker.recorder.reset();
                new ApplyCallback(tracker, tracker.rootState.nextGeneration(), Collections.<ExperimentBundle>emptyList()).run();
            }
        });
    }
}
