package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the MethodProxy that forwards a target's named methods to the active process.
 */
class ProxyBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    ProxyBuilder(Object target) {
        this.target = target;
    }

    ProxyBuilder addMethod(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    MethodProxy build(ContextInfo sink) {
        return new MethodProxy(target.getClass().getName(), methods, sink);
    }
}
