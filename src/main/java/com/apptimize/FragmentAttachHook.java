package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

// A fragment was attached to an activity: hook its view creation, then tell the listeners.
class FragmentAttachHook extends ReflectiveCallback {
    final LifecycleHooks lifecycleHooks;

    FragmentAttachHook(LifecycleHooks lifecycleHooks) {
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        lifecycleHooks.registerViewInflaterHook(target);
        lifecycleHooks.notifyFragmentAttached(target, (Activity) args[0]);
    }
}
