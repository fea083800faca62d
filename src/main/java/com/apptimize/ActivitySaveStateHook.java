/*
 * When the hooked Activity method runs, passes that activity on to
 * LifecycleHooks.dispatchDestroyed, which relays it to the lifecycle listeners.
 */
package com.apptimize;

import android.app.Activity;

class ActivitySaveStateHook extends ActivityHook {
    final LifecycleHooks lifecycleHooks;

    ActivitySaveStateHook(LifecycleHooks lifecycleHooks) {
        super(null);
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    protected void onActivity(Activity activity) {
        lifecycleHooks.dispatchDestroyed(activity);
    }
}
