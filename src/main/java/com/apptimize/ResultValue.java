/*
 * Parses the id and value of a result record and picks a concrete subclass by the JSON type of the
 * value. Every subclass keeps the id through this base constructor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The typed value of a result record, with the id of the item it belongs to.
 */
abstract class ResultValue {
    static int flag;
    private final long id;

    ResultValue(long id) {
        this.id = id;
    }

    long getId() {
        return id;
    }

    static ResultValue fromJson(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        // isNull is true for both an explicit JSON null and a missing key, so both end up as a
        // StringSource holding null.
        Object value = json.isNull("value") ? null : json.get("value");
        if (value instanceof Boolean) {
            return new BooleanSource(id, (Boolean) value);
        } else if (value instanceof Integer || value instanceof Long) {
            // Integer and Long both become an int, and intValue truncates a Long outside int
            // range; for example, 4294967297 gives 1.
            return new IntegerSource(id, ((Number) value).intValue());
        } else if (value instanceof Number) {
            // Any other number, such as 1.5, keeps its fraction as a double.
            return new DoubleSource(id, ((Number) value).doubleValue());
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<SectionHolder> sections = new ArrayList<SectionHolder>();
            for (int i = 0; i < array.length(); i++) {
                // Each inner array becomes one section of bundles, so a value of two inner arrays
                // yields two sections, in order.
                sections.add(new SectionHolder(ExperimentBundle.listFromJson(array.getJSONArray(i))));
            }
            return new ListSource(id, sections);
        }
        // Strings and any other JSON type, such as an object, fall back to their toString text.
        return new StringSource(id, value == null ? null : value.toString());
    }
}
