/*
 * Wraps one ActivityListener. Each transition becomes a Runnable that is posted to the executor
 * and run through SdkState.runGuarded under this class's tag.
 */
package com.apptimize;

import android.app.Activity;

import java.util.concurrent.Executor;

// Hands ActivityTracker's transitions to one listener on the tracker's executor, in order.
class ListenerEntry implements ActivityListener {
    private static final String TAG = ListenerEntry.class.getSimpleName();
    private final Executor executor;
    private final ActivityListener listener;

    ListenerEntry(Executor executor, ActivityListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        // The lambda captures the activity, and the listener receives it when the executor runs
        // the task, not at call time.
        run(() -> listener.onActivityStarted(activity));
    }

    @Override
    public void onAppBackground() {
        run(listener::onAppBackground);
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        run(() -> listener.onActivityResumed(activity));
    }

    private void run(final Runnable call) {
        // runGuarded wraps the call inside the task, so it acts on the executor's thread, where
        // the listener actually runs.
        executor.execute(() -> SdkState.runGuarded(TAG, call));
    }
}
