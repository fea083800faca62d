/*
 * Holds one experiment's id and name, the variant this client received and, where known, when it
 * last took part; fromJson reads these from JSON and the getters return them unchanged.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment of a config with the variant this client got.
 */
class ExperimentInfo {
    private final Long id;
    private final String name;
    private final Long variantId;
    private final String variantName;
    private final Long lastParticipated;

    ExperimentInfo(Long id, String name, Long variantId, String variantName, Long lastParticipated) {
        this.id = id;
        this.name = name;
        this.variantId = variantId;
        this.variantName = variantName;
        this.lastParticipated = lastParticipated;
    }

    static ExperimentInfo fromJson(JSONObject json) throws JSONException {
        // isNull is true for a missing key or a JSON null, so lastParticipated then stays null;
        // the other four fields are required and throw JSONException when absent.
        Long lastParticipated = json.isNull("lastParticipated") ? null : json.getLong("lastParticipated");
        return new ExperimentInfo(json.getLong("id"), json.getString("name"), json.getLong("variantId"),
                json.getString("variantName"), lastParticipated);
    }

    Long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    Long getVariantId() {
        return variantId;
    }

    String getVariantName() {
        return variantName;
    }

    Long getLastParticipated() {
        return lastParticipated;
    }
}
