package com.apptimize;

import java.lang.reflect.Method;

/**
 * Test hook for the calendar checks: marks hooking enabled once it fires.
 */
class GregorianChangeHook extends ReflectiveCallback {
    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        HookManager.enabled = true;
    }
}
