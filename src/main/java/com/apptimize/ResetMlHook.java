package com.apptimize;

import java.lang.reflect.Method;

/**
 * Test hook: marks the hook engine available once the hooked call reaches it.
 */
class ResetMlHook extends ReflectiveCallback {
    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        HookManager.available = true;
    }
}
