/*
 * Reports the receiver of each intercepted call to LifecycleHooks.notifyFragmentResumed, ignoring
 * the method and its arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class LifecycleSecondaryCallback extends ReflectiveCallback {
    final LifecycleHooks lifecycleHooks;

    LifecycleSecondaryCallback(LifecycleHooks lifecycleHooks) {
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        lifecycleHooks.notifyFragmentResumed(target);
    }
}
