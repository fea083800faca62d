/*
 * When the hooked Activity method runs, passes that activity on to LifecycleHooks.dispatchCreated,
 * which relays it to the lifecycle listeners.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCreateHook extends ActivityHook {
    final LifecycleHooks lifecycleHooks;

    ActivityCreateHook(LifecycleHooks lifecycleHooks) {
        super(null);
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    protected void onActivity(Activity activity) {
        lifecycleHooks.dispatchCreated(activity);
    }
}
