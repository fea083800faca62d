/*
 * Turns an intercepted call into a tracked event whose properties combine the caller's map and an
 * optional extra value under extraValueKey.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards an event with its properties map and an optional extra value
 */
class ExtraMapCallback extends ReflectiveCallback {
    final EventTracker eventTracker;
    final String extraValueKey;
    final EventSource source;

    ExtraMapCallback(EventTracker eventTracker, String extraValueKey, EventSource source) {
        this.eventTracker = eventTracker;
        this.extraValueKey = extraValueKey;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        final String eventName = (String)args[0];
        Map properties = (Map)args[1];
        // A null map becomes an empty one, so trackEventWithType always receives a map.
        if (properties == null) {
            properties = new HashMap<>();
        }
        final Object extra = args[2];
        if (null!=extra) {
            // The extra is added to a copy, which leaves the caller's map unchanged; when the
            // extra is null, the caller's own map is passed on as is.
            properties = new HashMap<>(properties);
            properties.put(extraValueKey, extra);
        }
        eventTracker.core.trackEventWithType(eventName, source, properties);
    }
}
