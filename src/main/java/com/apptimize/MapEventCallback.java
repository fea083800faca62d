/*
 * Turns an intercepted call into a tracked event of the configured source, taking the name from
 * the first argument and the properties from the second.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards an event with its properties map
 */
class MapEventCallback extends ReflectiveCallback {
    final EventTracker eventTracker;
    final EventSource source;
    MapEventCallback(EventTracker eventTracker, EventSource source) {
        this.eventTracker = eventTracker;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        final String eventName = (String)args[0];
        Map<String, Object> properties = (Map<String, Object>)args[1];
        // A null properties argument is replaced with an empty map, so trackEventWithType never
        // receives null; a non-null map is passed on without copying.
        if (properties == null) {
            properties = new HashMap<>();
        }
        eventTracker.core.trackEventWithType(eventName, source, properties);
    }
}
