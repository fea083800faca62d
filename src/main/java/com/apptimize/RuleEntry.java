/*
 * Parses one rule from JSON: two condition lists read through ConfigEvent, plus the bundle they
 * guard. This class only holds the parts and returns them through getters; it does no matching.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bundle of a config that applies when any of one set of conditions or all of another hold.
 */
class RuleEntry {
    private final List<Condition> anyOf;
    private final List<Condition> allOf;
    private final ExperimentBundle experiment;

    RuleEntry(List<Condition> anyOf, List<Condition> allOf, ExperimentBundle experiment) {
        this.anyOf = anyOf;
        this.allOf = allOf;
        this.experiment = experiment;
    }

    static RuleEntry fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        // anyOf and allOf are read with optJSONArray, so either key may be missing and null then
        // goes to conditionsFromJson. The experiment object is required, and getJSONObject throws
        // if it is absent.
        return new RuleEntry(ConfigEvent.conditionsFromJson(json.optJSONArray("anyOf"), config),
                ConfigEvent.conditionsFromJson(json.optJSONArray("allOf"), config),
                ExperimentBundle.fromJson(json.getJSONObject("experiment")));
    }

    List<Condition> getAnyOf() {
        return anyOf;
    }

    List<Condition> getAllOf() {
        return allOf;
    }

    ExperimentBundle getExperiment() {
        return experiment;
    }
}
