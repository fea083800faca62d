/*
 * Collects a target's methods under names, then builds an EventDispatcher from the target, its
 * class name, the given sink and that name-to-method map.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the EventDispatcher that replicates a target's named methods to the other processes.
 */
class EventDispatcherBuilder {
    private final JsCallSource target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    EventDispatcherBuilder(JsCallSource target) {
        this.target = target;
    }

    EventDispatcherBuilder withMethod(String name, Method method) {
        // Made accessible here so the dispatcher can invoke non-public methods; registering a name
        // again replaces the earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    EventDispatcher withSource(ContextInfo sink) {
        return new EventDispatcher(target, sink, target.getClass().getName(), methods);
    }
}
