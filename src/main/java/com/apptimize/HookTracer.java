package com.apptimize;

import java.lang.reflect.Method;

// Logs the hooked calls that change bound properties (when hook tracing is on).
final class HookTracer {
    private HookTracer() {
    }

    static void trace(Binding binding, Method method) {
        Logger.logDebug(HookRegistry.TAG, binding.getName() + " changed by " + method.getDeclaringClass().getName() + "." + method.getName());
    }
}
