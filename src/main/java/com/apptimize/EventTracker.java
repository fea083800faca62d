package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

// Imports what the app reports to a third-party analytics library: hooks the library's tracking
// methods and forwards each call to the SDK core. Where that library is absent nothing is hooked.
class EventTracker {
    static final String TAG = EventTracker.class.getSimpleName();
    // Opaque flag; stays 0.
    static int stopFlag;

    // The library's class and method names and the extra value's key were hidden strings that
    // this source does not have; blank, they find nothing to hook.
    private static final String LIBRARY_CLASS = "";
    private static final String TRACK_METHOD = "";
    private static final String UPDATE_METHOD = "";
    private static final String PUT_METHOD = "";
    private static final String EXTRA_KEY = "";

    final ApptimizeCore core;
    private final ClassLoader classLoader;
    // Properties that PropertyMapCallback collects per builder object of the library.
    private final Map<Object, Map<String, String>> properties =
            Collections.synchronizedMap(new WeakHashMap<Object, Map<String, String>>());

    private EventTracker(ApptimizeCore core, ClassLoader classLoader) {
        this.core = core;
        this.classLoader = classLoader;
    }

    static EventTracker create(Context context, ApptimizeCore core) {
        return new EventTracker(core, context.getClassLoader());
    }

    // Starts the import (called when third-party event importing is enabled).
    void attach(ApptimizeCache cache) {
        if (cache.logMessage(ApptimizeOptions.LogLevel.INFO, TAG, "event import disabled")) {
            return;
        }
        Class<?> library;
        try {
            library = Class.forName(LIBRARY_CLASS, false, classLoader);
        } catch (ClassNotFoundException e) {
            Logger.logDebug(TAG, "analytics library not present");
            return;
        }
        HookManager.hookMethodByName(new EmptyEventCallback(this, EventSource.CUSTOM), library, TRACK_METHOD, String.class);
        HookManager.hookMethodByName(new MapEventCallback(this, EventSource.CUSTOM), library, TRACK_METHOD, String.class, Map.class);
        HookManager.hookMethodByName(new ExtraKeyCallback(this, EXTRA_KEY, EventSource.CUSTOM), library, TRACK_METHOD, String.class, Object.class);
        HookManager.hookMethodByName(new ExtraMapCallback(this, EXTRA_KEY, EventSource.CUSTOM), library, TRACK_METHOD, String.class, Map.class, Object.class);
        HookManager.hookMethodByName(new JsonFieldCallback(this), library, UPDATE_METHOD, Object.class);
        HookManager.hookMethodByName(new PropertyMapCallback(this, properties), library, PUT_METHOD, String.class, String.class);
    }
}
