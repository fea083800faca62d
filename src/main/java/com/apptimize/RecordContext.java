/*
 * Holds one parsed record of a config: its path, an optional timestamp, its conditions and its
 * elements. fromJson builds it, and the getters return the parts as stored.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of a config outside the experiments: elements set under a path, with their own conditions.
 */
class RecordContext {
    private final String path;
    private final Long timestamp;
    private final List<Condition> conditions;
    private final List<Element> elements;

    RecordContext(String path, Long timestamp, List<Condition> conditions, List<Element> elements) {
        this.path = path;
        this.timestamp = timestamp;
        this.conditions = conditions;
        // The elements are copied and wrapped read-only, so later changes to the caller's list do
        // not show here; the conditions list is kept as passed.
        this.elements = Collections.unmodifiableList(new ArrayList<Element>(elements));
    }

    String getPath() {
        return path;
    }

    Long getTimestamp() {
        return timestamp;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    List<Element> getElements() {
        return elements;
    }

    static RecordContext fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        // A missing timestamp becomes null rather than zero. Conditions are read with
        // optJSONArray, so a missing key passes null on, while a missing path or elements makes
        // getString or getJSONArray throw JSONException.
        Long timestamp = json.has("timestamp") ? json.getLong("timestamp") : null;
        return new RecordContext(json.getString("path"), timestamp,
                Condition.listFromJson(json.optJSONArray("conditions"), config),
                Element.listFromJson(json.getJSONArray("elements")));
    }
}
