/*
 * Builds path segments as maps of keys to values. build sets the kind and class name, and the
 * public variants add either a parent class name and an id, or an index.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Builds the path segments of screens and views; absent values are left out.
final class SegmentFactory {
    static final String TAG = SegmentFactory.class.getSimpleName();
    static final String KIND = "kind";
    static final String CLASS = "class";
    static final String PARENT = "parent";
    static final String ID = "id";
    static final String INDEX = "index";

    private SegmentFactory() {
    }

    static PathSegment create(String kind, Class<?> type, Class<?> parent) {
        // Same as createWithId with no id, so only the kind, the class and any parent are stored.
        return createWithId(kind, type, parent, null);
    }

    static PathSegment createWithId(String kind, Class<?> type, Class<?> parent, Integer id) {
        Map<String, Object> values = build(kind, type);
        if (parent != null) {
            values.put(PARENT, parent.getName());
        }
        if (id != null) {
            values.put(ID, id);
        }
        return new PathSegment(values);
    }

    /**
     * Unlike the other create, this one takes the class first. For example, create(View.class,
     * null, 2) stores only the class name and index 2.
     */
    static PathSegment create(Class<?> type, String kind, Integer index) {
        Map<String, Object> values = build(kind, type);
        if (index != null) {
            values.put(INDEX, index);
        }
        return new PathSegment(values);
    }

    private static Map<String, Object> build(String kind, Class<?> type) {
        Map<String, Object> values = new HashMap<>();
        if (kind != null) {
            values.put(KIND, kind);
        }
        // type must not be null, since getName is called on it, while a null kind just leaves its
        // key out.
        values.put(CLASS, type.getName());
        return values;
    }
}
