/*
 * Model that serializes itself to JSON arrays for a given environment and exposes its id.
 */
package com.apptimize;

import org.json.JSONArray;

public interface VariantSerializer extends Model {
    JSONArray serialize(Environment environment);

    JSONArray serializeAll(Environment environment);

    Long getId();
}
