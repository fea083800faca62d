/*
 * Turns the records array of a bundle's JSON into a list of record objects, choosing the class for
 * each entry.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Reads the records of a bundle's JSON: property changes, and named records of a type (e.g. events on show/hide).
final class ViewRecords {
    static final String TYPE = "type";
    static final String NAME = "name";

    private ViewRecords() {
    }

    static List<ViewRecord> fromJson(JSONObject bundle) throws JSONException {
        List<ViewRecord> result = new ArrayList<>();
        JSONArray records = bundle.optJSONArray(ViewRecord.RECORDS);
        // A missing records array gives an empty list; an entry that is not an object makes
        // getJSONObject throw, which aborts the whole parse.
        for (int i = 0; records != null && i < records.length(); i++) {
            final JSONObject json = records.getJSONObject(i);
            // An entry with the property key becomes a PropertyChange; any other becomes a generic
            // record whose type and name are read from its JSON when asked, as empty strings if
            // the keys are absent.
            if (json.has(PropertyChange.PROPERTY)) {
                result.add(new PropertyChange(json));
            } else {
                result.add(new BaseJsonRecord(json) {
                    @Override
                    public String getType() {
                        return json.optString(TYPE);
                    }

                    @Override
                    public String getName() {
                        return json.optString(NAME);
                    }
                });
            }
        }
        return result;
    }
}
