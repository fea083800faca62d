/*
 * Packages one intercepted call (method, receiver, result and arguments) as a Callable. call()
 * passes them all to HookManager.dispatchHook and returns whatever it yields.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * One hooked call, dispatched to its replacer or callbacks when run.
 */
class HookInvocation implements Callable<Object> {
    private final Method method;
    private final Object instance;
    /**
     * The value the hooked call produced, passed through to dispatch unchanged.
     */
    private final Object result;
    private final Object[] args;

    HookInvocation(Method method, Object instance, Object result, Object[] args) {
        this.method = method;
        this.instance = instance;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object call() {
        // The argument order differs from the constructor's: the instance comes first, then the
        // method.
        return HookManager.dispatchHook(instance, method, result, args);
    }
}
