/*
 * A request entry that takes its count from the builder at construction and writes it into JSON as
 * "count".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class CountEntry extends RequestEntry {
    private final int count;

    CountEntry(CountBuilder<?> builder) {
        super(builder);
        this.count = builder.count;
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        json.put("count", count);
    }
}
