/*
 * A request entry that adds a parameter map and an event source to what its builder sets.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsEntry extends RequestEntry {
    private final Map<String, Object> params;
    EventSource source;

    ParamsEntry(ParamsBuilder<?> builder) {
        super(builder);
        String paramsName = builder.name;
        // A null name in the builder keeps the name that the superclass constructor set.
        if (paramsName != null) {
            this.name = paramsName;
        }
        this.params = builder.params;
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        // Params and source are left out when null. The map is wrapped in a new JSONObject, and
        // the source is written as its enum constant name.
        if (params != null) {
            json.put("params", new JSONObject(params));
        }
        if (source != null) {
            json.put("source", source.name());
        }
    }
}
