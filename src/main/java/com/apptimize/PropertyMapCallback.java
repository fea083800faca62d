/*
 * Collects string key/value pairs for each receiver object into a map the caller supplies and
 * keeps sharing.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects a key/value pair into the property map of the receiver
 */
class PropertyMapCallback extends ReflectiveCallback {
    final EventTracker eventTracker;
    final Map properties;
    PropertyMapCallback(EventTracker eventTracker, Map properties) {
        this.eventTracker = eventTracker;
        this.properties = properties;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // The receiver's inner map is created on its first call; a repeated key overwrites the old
        // value, so ("a","1") then ("a","2") leaves {a=2}.
        if (!properties.containsKey(receiver)) {
            properties.put(receiver, new HashMap<String, String>());
        }
        ((Map<String, String>)properties.get(receiver)).put((String)args[0], (String)args[1]);
    }
}
