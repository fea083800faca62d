package com.apptimize;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The device id and small helpers that go with reporting.
 */
final class DeviceIds {
    private DeviceIds() {
    }

    static String getDeviceId() {
        return PreferenceStore.getInstance().deviceId();
    }

    static String describe(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    // A copy of the map with every value cast to the type; throws ClassCastException on a value of another type.
    static <T> Map<String, T> castValues(Map<String, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }
}
