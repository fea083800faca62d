package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A result record: the value the server reports for a named item, with its metadata. ResultBuilder turns
 * it into a config item.
 */
class ResultRequest {
    final ResultValue source;
    final String name;
    final JSONObject metadata;

    ResultRequest(ResultValue source, String name, JSONObject metadata) {
        this.source = source;
        this.name = name;
        this.metadata = metadata;
    }

    static ResultRequest fromJson(JSONObject json) throws JSONException {
        return new ResultRequest(ResultValue.fromJson(json), json.getString("name"), json.optJSONObject("metadata"));
    }
}
