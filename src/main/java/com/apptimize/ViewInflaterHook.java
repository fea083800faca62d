package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// The fragment's view-creating method returned: its result is the fragment's view.
class ViewInflaterHook extends ReflectiveCallback {
    final LifecycleHooks lifecycleHooks;

    ViewInflaterHook(LifecycleHooks lifecycleHooks) {
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void invokeWithExtra(Method method, Object target, Object[] args, Object result) {
        lifecycleHooks.notifyFragmentViewCreated(target, (View) result);
    }
}
