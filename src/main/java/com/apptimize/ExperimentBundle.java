/*
 * Holds two read-only lists, view records and path segments, and converts them to and from JSON.
 * fromJson has ViewRecords read the records from the whole object and reads the segments from an
 * array under a decoded key. writeJson stores the segments under a key and lets each record write
 * its own fields into that same object. The static helpers map JSON arrays to lists of bundles and
 * back, and collectSections merges the bundles' records into one list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentBundle {

    /**
     * Key names looked up by position: fromJson reads index 1 and writeJson writes index 0.
     */
    static private final String[] jsonKeys;

    static {
        // Stored XOR-encoded; decoded once when the class loads.
        String[] encoded = {"", ""};
        jsonKeys = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // Empty entries are handled here because the do-while below always touches chars[0] at
            // least once, which would throw on an empty array.
            if (chars.length == 0) {
                jsonKeys[n] = "";
                continue;
            }
            do {
                int mask;
                // The mask repeats every five characters; for example, index 7 gives 7 % 5 = 2, so
                // mask 58.
                switch (index % 5) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    default:
                        mask = 97;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            // Interning makes equal decoded keys share a single String instance.
            jsonKeys[n] = new String(chars).intern();
        }
    }

    public final List<ViewRecord> sections;
    public final List<PathSegment> variants;

    public ExperimentBundle(List<ViewRecord> sections, List<PathSegment> variants) {
        // The lists are wrapped in views, not copied, so changes the caller makes to its own lists
        // later still show through, while the bundle cannot change them.
        this.sections = Collections.unmodifiableList(sections);
        this.variants = Collections.unmodifiableList(variants);
    }

    /**
     * Creates an ExperimentBundle from a JSON object.
     * @param object the JSON to read
     */
    public static ExperimentBundle fromJson(final JSONObject object) throws JSONException {
        // Records are parsed from the bundle object as a whole, and getJSONArray throws if the
        // segment key is missing or does not hold an array.
        List<ViewRecord> items = ViewRecords.fromJson(object);
        List<PathSegment> similar = PathSegment.listFromJson(object.getJSONArray(jsonKeys[1]));
        return new ExperimentBundle(items, similar);
    }

    public void writeJson(final JSONObject dest) throws JSONException {
        final boolean disabled = ExperimentBundle.disabled;
        dest.put(jsonKeys[0], PathSegment.listToJson(variants));
        for (ViewRecord s : sections) {
            // Every record writes into the same dest object, so the records' fields sit beside the
            // segment array in one flat object.
            s.writeJson(dest);
            if (disabled)
                break;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        writeJson(result);
        return result;
    }

    public static List<ExperimentBundle> listFromJson(final JSONArray jsonArray) throws JSONException {
        final boolean disabled = ExperimentBundle.disabled;
        List<ExperimentBundle> result = new ArrayList<>();
        // A non-object element or a bundle that fails to parse throws, and the partial list is
        // dropped.
        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(fromJson(jsonArray.getJSONObject(i)));
            if (disabled)
                break;
        }
        return result;
    }

    public static JSONArray listToJson(final List<ExperimentBundle> list) throws JSONException {
        final boolean disabled = ExperimentBundle.disabled;
        JSONArray result = new JSONArray();
        for (ExperimentBundle b : list) {
            result.put(b.toJson());
            if (disabled)
                break;
        }
        return result;
    }

    public static List<ViewRecord> collectSections(final List<ExperimentBundle> list) {
        final boolean disabled = ExperimentBundle.disabled;
        List<ViewRecord> result = new ArrayList<>();
        for (ExperimentBundle b : list) {
            // Records keep bundle order, so all of the first bundle's records come before the
            // second bundle's.
            result.addAll(b.sections);
            if (disabled)
                break;
        }
        return result;
    }

    public static boolean disabled;
}
