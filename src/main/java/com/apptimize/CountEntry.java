package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class CountEntry extends RequestEntry {
    private final int count;

    CountEntry(CountBuilder<?> builder) {
        super(builder);
        this.count = CountBuilder._access$2600(builder);
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        json.put("count", count);
    }
}
