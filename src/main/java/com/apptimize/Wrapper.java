/*
 * Wraps an experiment bundle as a config element: the base element JSON, built from the origin and
 * match mode, gets the bundle under "bundle", and fromJson reads the same three parts back.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bundle of visual changes as an element of a config item.
 */
class Wrapper extends Element {
    private final ExperimentBundle bundle;

    Wrapper(ExperimentBundle bundle, ValueOrigin origin, MatchMode mode) {
        super(origin, mode);
        this.bundle = bundle;
    }

    ExperimentBundle getBundle() {
        return bundle;
    }

    @Override
    JSONObject getJson() throws JSONException {
        JSONObject json = baseJson();
        json.put("bundle", bundle.toJson());
        return json;
    }

    static Wrapper fromJson(JSONObject json) throws JSONException {
        return new Wrapper(ExperimentBundle.fromJson(json.getJSONObject("bundle")), originOf(json), modeOf(json));
    }
}
