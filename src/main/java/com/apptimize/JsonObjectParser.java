/*
 * Parser that turns JSON text into a JSONObject and throws JSONException on malformed input.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectParser implements Parser<JSONObject> {
    @Override
    public JSONObject parse(String message) throws JSONException {
        return new JSONObject(message);
    }
}
