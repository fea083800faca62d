package com.apptimize;

import java.lang.reflect.Method;

/**
 * Test hook for the calendar field check: marks hooking enabled once it fires.
 */
class GregorianFieldHook extends ReflectiveCallback {
    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        HookManager.enabled = true;
    }
}
