package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

// One step of a path through the view tree: a set of named values.
class PathSegment {
    private final Map<String, Object> values;

    PathSegment(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    // As a pattern, matches a segment that has all of its values; a value the segment lacks is looked up.
    // Gives the number of values matched, or -1.
    int match(PathSegment other, Lookup lookup) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String name = entry.getKey();
            Object actual = other.values.containsKey(name) ? other.values.get(name) : lookup.lookup(name);
            if (!ValueComparator.valuesEqual(entry.getValue(), actual)) {
                return -1;
            }
        }
        return values.size();
    }

    static List<PathSegment> listFromJson(JSONArray array) throws JSONException {
        List<PathSegment> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(new PathSegment(JsonMapper.<String>toMap(array.getJSONObject(i))));
        }
        return result;
    }

    static JSONArray listToJson(List<PathSegment> list) {
        JSONArray result = new JSONArray();
        for (PathSegment segment : list) {
            try {
                result.put(JsonMapper.toJsonObject(segment.values));
            } catch (JSONException e) {
                Logger.logWarning(SegmentFactory.TAG, "Bad path segment", e);
            }
        }
        return result;
    }
}
