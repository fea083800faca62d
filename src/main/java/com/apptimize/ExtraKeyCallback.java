/*
 * Turns an intercepted call into a tracked event, storing the optional second argument as a single
 * property under extraValueKey.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards an event with an optional extra value
 */
class ExtraKeyCallback extends ReflectiveCallback {
    final EventTracker eventTracker;
    final String extraValueKey;
    final EventSource source;
    ExtraKeyCallback(EventTracker eventTracker, String extraValueKey, EventSource source) {
        this.eventTracker = eventTracker;
        this.extraValueKey = extraValueKey;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        String eventName = (String)args[0];
        // A fresh map is built for each call; for args ("open", 5) it is {extraValueKey=5}, and
        // for ("open", null) it stays empty.
        Map properties = new HashMap<>();
        final Object extra = args[1];
        if (null!=extra) {
            properties.put(extraValueKey, extra);
        }
        eventTracker.core.trackEventWithType(eventName, source, properties);
    }
}
