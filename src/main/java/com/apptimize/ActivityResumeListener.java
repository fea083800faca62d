/*
 * Forwards each activity the hook reports to LifecycleHooks.dispatchStopped, passing the activity
 * through unchanged.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeListener extends ActivityHook {
    final LifecycleHooks lifecycleHooks;

    ActivityResumeListener(LifecycleHooks lifecycleHooks) {
        super(null);
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    protected void onActivity(Activity activity) {
        lifecycleHooks.dispatchStopped(activity);
    }
}
