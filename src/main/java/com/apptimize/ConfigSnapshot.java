/*
 * Builds an immutable configuration snapshot from a parsed JSON object and writes it back to JSON.
 * fromJson parses a map of items keyed by numeric id, a list of items and a version. It then
 * applies named entries onto the id map through ResultBuilder, and only after that does the
 * constructor copy both collections into unmodifiable wrappers. Nothing changes the fields after
 * construction, so the getters return the same read-only views every time. JSON key names come
 * from a string table that is filled once during class initialization.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable snapshot of configuration items.
 */
public class ConfigSnapshot {

    /**
     * Log tag used by parseItems when an array element cannot be parsed as a Snapshot.
     */
    private static final String tag = ConfigSnapshot.class
            .getSimpleName();

    /** Constructs an empty snapshot with version 1. */
    ConfigSnapshot() {
        this.itemsById = Collections.unmodifiableMap(new HashMap<>());
        this.items = Collections.unmodifiableList(new ArrayList<>());
        this.version = 1;
    }

    /**
     * Copies both collections before wrapping them, so later changes to the caller's map or list
     * do not reach the snapshot.
     */
    ConfigSnapshot(Map<Long,Snapshot> itemsById,
                   List<Snapshot> items,
                   long version) {

        this.itemsById = Collections.unmodifiableMap(new HashMap<>(itemsById));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        if (itemsById == null || items == null) throw new NullPointerException();
        this.version = version;
    }

    /**
     * The primary factory method for obtaining a snapshot from a parsed
     * JSON object.
     *
     * @return new snapshot
     */
    public static ConfigSnapshot fromJson(JSONObject input,
                                          ConfigProvider config)
            throws JSONException {

        // A non-numeric or mismatched id, a missing item array or a missing version raises
        // JSONException in one of these steps, so no partial snapshot is built.
        Map<Long,Snapshot> itemsById = parseById(input, config);
        List<Snapshot> items = parseItems(input, config);
        // getLong throws JSONException when the version key is absent or its value cannot be read
        // as a number.
        long version = input.getLong(strings[11]);

        // Must run before the constructor: applyEntries writes into this mutable map, and the
        // constructor takes its copy only afterwards.
        applyEntries(input, itemsById);

        return new ConfigSnapshot(itemsById, items, version);
    }

    /**
     * Returns an empty map when the object has no id map at all. Otherwise each key must parse as
     * a long and equal the parsed item's event id, or the whole parse fails. Example: key "42"
     * whose item has event id 42 is stored under 42L, while key "42" with event id 7, or key
     * "abc", throws JSONException.
     */
    private static Map<Long, Snapshot> parseById(JSONObject input,
                                                 ConfigProvider config) throws JSONException {
        int mode = BuildFlags.mode;
        Map<Long,Snapshot> items = new HashMap<>();
        if (!input.has(strings[7])) {
            return items;
        }
        JSONObject itemsJson = input.getJSONObject(strings[8]);
        Iterator<?> keys = itemsJson.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();

            Long longKey;
            try {
                // Long.parseLong accepts a leading sign, so "-5" is a valid key, but "5.0" throws
                // and is rethrown as JSONException with the key appended to the message.
                longKey = Long.parseLong(key);
            } catch (NumberFormatException e) {
                throw new JSONException(strings[5] + key);
            }
            Snapshot item = Snapshot.fromJson(itemsJson.getJSONObject(key), config);

            try {
                // Boxed equals is true only for another Long of the same value, so the JSON key
                // and the id stored inside the item must agree exactly.
                if (!longKey.equals(item.event.getId())) {
                    throw new JSONException(strings[6]);
                }
            } catch (NumberFormatException e) {
                throw e;
            }
            items.put(Long.parseLong(key), item);
            // With a nonzero BuildFlags.mode the loop stops after the first key, so at most one
            // item is kept.
            if (mode != 0) {
                break;
            }
        }
        return items;
    }

    /**
     * Each array element is first tried as a Snapshot. If that throws JSONException, the failure
     * is logged and the same element is parsed as a ResultRequest and turned into a Snapshot by
     * ResultBuilder.buildResult. Elements that still give null are dropped, so the list can be
     * shorter than the array, and the survivors keep array order.
     */
    private static List<Snapshot> parseItems(JSONObject input,
                                             ConfigProvider config) throws JSONException {
        int mode = BuildFlags.mode;
        List<Snapshot> items = new ArrayList<>();
        // getJSONArray throws JSONException when the key is absent, so the item list is required
        // even though the id map is optional.
        JSONArray itemsJson = input.getJSONArray(strings[9]);
        for (int j = 0; j < itemsJson.length(); j++) {
            Snapshot item = null;
            try {
                item = Snapshot.fromJson(itemsJson.getJSONObject(j), config);
            } catch (JSONException e) {
                Logger.logDebug(tag, strings[10]);
            }
            if (item == null) {
                ResultRequest record = ResultRequest
                        .fromJson(itemsJson.getJSONObject(j));
                item = ResultBuilder.buildResult(record);
            }

            if (item != null)
                items.add(item);

            if (mode != 0) {
                break;
            }
        }
        return items;
    }

    /**
     * Applies each named entry to the id map in place through ResultBuilder.putResult, and a
     * missing entries object leaves the map as parsed. Every key must equal the name field of the
     * record stored under it, otherwise the whole parse fails.
     */
    private static void applyEntries(JSONObject input,
                                     Map<Long, Snapshot> itemsById)
            throws JSONException {
        int mode = BuildFlags.mode;
        // optJSONObject returns null both when the key is missing and when its value is not a JSON
        // object, so both cases mean no entries.
        JSONObject entriesObject = input.optJSONObject(strings[3]);
        try {
            if (entriesObject == null) {
                return;
            }
        } catch (NullPointerException e) {
            throw e;
        }
        Iterator<?> it = entriesObject.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            ResultRequest record = ResultRequest.fromJson(entriesObject
                    .getJSONObject(key));
            if (!key.equals(record.name)) {
                throw new JSONException(strings[4]);
            }
            // Writes into the same map that fromJson later passes to the constructor, so whatever
            // putResult adds or replaces becomes part of the snapshot.
            ResultBuilder.putResult(record, itemsById);
            if (mode != 0) {
                break;
            }
        }
    }

    /**
     * Serializes snapshot to a JSON object.
     *
     * @return JSON representation of the snapshot
     */
    synchronized public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // Writes the id map with string keys, the item list as an array and the version,
        // serializing each item through Snapshot.toJson.
        object.put(strings[2], itemsByIdToJson());
        object.put(strings[1], this.itemsToJson());
        object.put(strings[0], this.version);
        return object;
    }

    synchronized private JSONObject itemsByIdToJson() throws JSONException {
        int mode = BuildFlags.mode;
        JSONObject object = new JSONObject();
        for (Map.Entry<Long, Snapshot> entry : itemsById.entrySet()) {
            // A long key becomes its decimal string, which is the form parseById reads back with
            // Long.parseLong.
            object.put(String.valueOf(entry.getKey()), entry
                    .getValue().toJson());
            if (mode != 0) {
                break;
            }
        }
        return object;
    }

    synchronized private JSONArray itemsToJson() throws JSONException {
        int mode = BuildFlags.mode;
        JSONArray itemsJson = new JSONArray();
        for (Snapshot item : this.items) {
            itemsJson.put(item.toJson());
            if (mode != 0) {
                break;
            }
        }
        return itemsJson;
    }

    /**
     * Returns the unmodifiable view built by the constructor, so put or remove on it throws
     * UnsupportedOperationException.
     */
    public Map<Long,Snapshot> getItemsById() {
        return this.itemsById;
    }

    public List<Snapshot> getItems() {
        return this.items;
    }

    public long getVersion() {
        return this.version;
    }

    private final Map<Long,Snapshot> itemsById;
    private final List<Snapshot> items;
    private final long version;
    /**
     * Key names read and written by the JSON methods, indexed 0 to 11 and filled once by the
     * static block below.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Fills the table through a loop driven by nextState. The first pass (state -1, the
        // default case) stores index 0, each case k from 0 to 9 stores index k+1 and schedules
        // state k+1, and case 10 stores index 11 and publishes the array.
        String[] decoded = new String[12];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextState = -1;
        decode: while (true) {
            int state = nextState;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int remaining = length;
            char[] buffer = chars;
            int ready;
            // ready selects the step: 0 runs the character transform, and 1 checks whether every
            // character has been processed and, if so, builds the string.
            if (length <= 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            if (length == 0) {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int slot = position;
                    while (true) {
                        char current = work[slot];
                        int key;
                        // Each character is XORed with one of five keys chosen by position % 5, so
                        // the key sequence repeats every five characters.
                        switch (position % 5) {
                            case 0:
                                key = 46;
                                break;
                            case 1:
                                key = 101;
                                break;
                            case 2:
                                key = 121;
                                break;
                            case 3:
                                key = 50;
                                break;
                            default:
                                key = 42;
                                break;
                        }
                        work[slot] = (char) (current ^ key);
                        position++;
                        if ((remaining = remaining) != 0) {
                            break;
                        }
                        work = buffer;
                        slot = remaining;
                    }
                    ready = 1;
                    continue;
                }
                if ((remaining = remaining) <= position) {
                    // Interned, so every use of a table entry shares one String instance.
                    String value = new String(buffer).intern();
                    int copy = remaining;
                    switch (state) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextState = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextState = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextState = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextState = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextState = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextState = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextState = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            nextState = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            nextState = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            nextState = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            // The static field is assigned only here, after all twelve slots have
                            // been set in order.
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextState = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }
}
