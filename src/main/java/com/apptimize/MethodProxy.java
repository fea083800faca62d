/*
 * Only the method names registered at build time are forwarded. Each accepted call goes to the
 * sink with the target's name, the method name, a zero and the arguments. Unknown names are logged
 * and dropped.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards calls of a target's named methods to the active process.
 */
class MethodProxy {
    private static final String TAG = MethodProxy.class.getSimpleName();

    private final String name;
    private final Map<String, Method> methods;
    private final ContextInfo sink;

    MethodProxy(String name, Map<String, Method> methods, ContextInfo sink) {
        this.name = name;
        // The map is copied and then wrapped, so later changes to the builder's map do not change
        // which names are accepted.
        this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
        this.sink = sink;
    }

    void invoke(String method, Object... args) {
        if (!methods.containsKey(method)) {
            Logger.logWarning(TAG, "unknown method " + method);
            return;
        }
        sink.dispatch(name, method, 0L, args);
    }
}
