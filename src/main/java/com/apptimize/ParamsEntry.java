package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsEntry extends RequestEntry {
    private final Map<String, Object> params;
    EventSource source;

    @SuppressWarnings("unchecked")
    ParamsEntry(ParamsBuilder<?> builder) {
        super(builder);
        String paramsName = ParamsBuilder._access$1100(builder);
        if (paramsName != null) {
            this.name = paramsName;
        }
        this.params = ParamsBuilder._access$1200(builder);
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        if (params != null) {
            json.put("params", new JSONObject(params));
        }
        if (source != null) {
            json.put("source", source.name());
        }
    }
}
