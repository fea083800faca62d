/*
 * Forwards each activity the hook reports to LifecycleHooks.dispatchPaused, passing the activity
 * through unchanged.
 */
package com.apptimize;

import android.app.Activity;

class ActivityPauseListener extends ActivityHook {
    final LifecycleHooks lifecycleHooks;

    ActivityPauseListener(LifecycleHooks lifecycleHooks) {
        super(null);
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    protected void onActivity(Activity activity) {
        lifecycleHooks.dispatchPaused(activity);
    }
}
