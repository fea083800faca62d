/*
 * Converts org.json trees to HashMaps and ArrayLists and back, recursively. toMap and toList pass
 * each child through fromJsonValue, which recurses into nested objects and arrays. toJsonObject
 * and toJsonArray pass each child through toJsonValue, which recurses into any Map or Collection.
 * JSONObject.NULL and Java null map onto each other at every depth, and other values pass through
 * unchanged.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain maps and lists (JSON null is Java null).
 */
final class JsonMapper {
    private JsonMapper() {
    }

    /**
     * The unchecked cast only retypes the String keys; a caller asking for a non-String K still
     * gets String keys.
     */
    @SuppressWarnings("unchecked")
    static <K> Map<K, Object> toMap(JSONObject object) throws JSONException {
        Map<K, Object> map = new HashMap<K, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put((K) key, fromJsonValue(object.get(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.get(i)));
        }
        return list;
    }

    static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are turned into names with String.valueOf, so keys 1 and "1" collide in one
            // JSON name, and whichever is iterated later wins.
            object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return object;
    }

    static JSONArray toJsonArray(Collection<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            array.put(toJsonValue(value));
        }
        return array;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // For example, {"a":[1,null]} becomes a map from "a" to the list [1, null].
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        // Java null has to become JSONObject.NULL, because JSONObject.put with a plain null would
        // remove the key instead of storing a JSON null.
        return value == null ? JSONObject.NULL : value;
    }
}
