/*
 * Reflective callback on a fragment method. Each call passes the receiving fragment to
 * LifecycleHooks.notifyFragmentCreated and ignores the method and its arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class FragmentStartHook extends ReflectiveCallback {
    final LifecycleHooks lifecycleHooks;

    FragmentStartHook(LifecycleHooks lifecycleHooks) {
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        lifecycleHooks.notifyFragmentCreated(target);
    }
}
