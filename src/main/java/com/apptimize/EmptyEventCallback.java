/*
 * Turns an intercepted call into a tracked event of the configured source, using the call's first
 * argument as the event name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Forwards an event without properties
 */
class EmptyEventCallback extends ReflectiveCallback {
    final EventTracker eventTracker;
    final EventSource source;
    EmptyEventCallback(EventTracker eventTracker, EventSource source) {
        this.eventTracker = eventTracker;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // A new empty map is built on every call, so events never share a properties map.
        eventTracker.core.trackEventWithType((String)args[0], source, new HashMap<String, Object>());
    }
}
