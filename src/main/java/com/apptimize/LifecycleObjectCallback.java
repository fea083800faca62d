/*
 * Reports the receiver of each intercepted call to LifecycleHooks.notifyFragmentDestroyed,
 * ignoring the method and its arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class LifecycleObjectCallback extends ReflectiveCallback {
    final LifecycleHooks lifecycleHooks;

    LifecycleObjectCallback(LifecycleHooks lifecycleHooks) {
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        lifecycleHooks.notifyFragmentDestroyed(target);
    }
}
