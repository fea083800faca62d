/*
 * A RequestEntry that takes its duration from the builder at construction and writes it into the
 * entry's JSON as "duration".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedEntry extends RequestEntry {
    private final long duration;

    TimedEntry(TimedBuilder<?> builder) {
        super(builder);
        this.duration = builder.duration;
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        json.put("duration", duration);
    }
}
