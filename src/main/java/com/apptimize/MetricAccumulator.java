/*
 * Keeps named double metrics plus a session counter, and converts them to and from a JSONObject.
 * addValue sums into a metric and setValue overwrites one. Both are ignored, with a debug log,
 * while the counter is zero, so an instance from create must get increment or reset before it
 * records anything. Mutators and toJson synchronize on the instance, and JSON keys and log
 * messages come from an XOR-decoded table.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricAccumulator {

    private static final String logTag = MetricAccumulator.class.getSimpleName();

    private final HashMap<String, Double> values = new HashMap<>();
    /**
     * Zero blocks recording; reset sets it to 1, not 0, so reset re-enables recording.
     */
    private long sessionCount = 0;

    private MetricAccumulator() {
    }

    public static MetricAccumulator create() {
        return new MetricAccumulator();
    }

    /**
     * getLong, getJSONObject and getDouble throw JSONException when a key is missing or has the
     * wrong type, so a partial object fails instead of loading defaults.
     */
    public static MetricAccumulator fromJson(JSONObject json) throws JSONException {
        final int debugMode = BuildFlags.flag;

        MetricAccumulator metricAccumulator = new MetricAccumulator();

        metricAccumulator.sessionCount = json.getLong(jsonKeys[5]);

        JSONObject metrics = json.getJSONObject(jsonKeys[4]);
        Iterator<?> metricKeys = metrics.keys();
        while (metricKeys.hasNext()) {
            String metricKey = (String) metricKeys.next();
            metricAccumulator.values.put(metricKey, metrics.getDouble(metricKey));
            // When BuildFlags.flag is nonzero, only the first metric key is read.
            if (debugMode != 0) {
                break;
            }
        }

        return metricAccumulator;
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // The map's entries are placed into a new nested JSONObject.
        obj.put(jsonKeys[3], new JSONObject(values));
        obj.put(jsonKeys[2], sessionCount);
        return obj;
    }

    synchronized void increment() {
        ++sessionCount;
    }

    synchronized void reset() {
        sessionCount = 1;
    }

    /**
     * For example, with 2.0 stored, addValue(name, 3.5) leaves 5.5.
     */
    synchronized void addValue(String metricName, double value) {
        if (sessionCount == 0) {
            Logger.logDebugForced(logTag, jsonKeys[0]);
            return;
        }

        Logger.logVerboseForced(logTag, jsonKeys[1]);

        Double current = values.get(metricName);

        // With no stored value and BuildFlags.flag zero, the value is stored as-is and the method
        // returns.
        if (current == null) {
            values.put(metricName, value);
            if (BuildFlags.flag == 0) {
                return;
            }
        }
        values.put(metricName, value + current);
    }

    /**
     * Replaces any stored value, with the same zero-counter guard as addValue.
     */
    synchronized void setValue(String metricName, double value) {
        if (sessionCount == 0) {
            Logger.logDebugForced(logTag, jsonKeys[7]);
            return;
        }

        Logger.logVerboseForced(logTag, jsonKeys[6]);

        values.put(metricName, value);
    }

    private static final String[] jsonKeys = decodeStrings(new String[]{"", "", "", "", "", "", "", ""});

    /** Reverses the XOR encoding applied to the stored strings. */
    private static String[] decodeStrings(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ keyAt(j));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Uses a different five-value repeating key than LifecycleHooks; position 6 gives 6 % 5 = 1
     * and so key 38.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 113;
            case 1:
                return 38;
            case 2:
                return 102;
            case 3:
                return 106;
            default:
                return 45;
        }
    }
}
