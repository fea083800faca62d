/*
 * When the hooked Activity method runs, passes that activity on to LifecycleHooks.dispatchResumed,
 * which relays it to the lifecycle listeners.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStartHook extends ActivityHook {
    final LifecycleHooks lifecycleHooks;

    ActivityStartHook(LifecycleHooks lifecycleHooks) {
        super(null);
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    protected void onActivity(Activity activity) {
        lifecycleHooks.dispatchResumed(activity);
    }
}
