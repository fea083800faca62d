/*
 * Forwards each activity the hook reports to LifecycleHooks.dispatchStarted, passing the activity
 * through unchanged.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStartListener extends ActivityHook {
    final LifecycleHooks lifecycleHooks;

    ActivityStartListener(LifecycleHooks lifecycleHooks) {
        super(null);
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    protected void onActivity(Activity activity) {
        lifecycleHooks.dispatchStarted(activity);
    }
}
