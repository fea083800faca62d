/*
 * Element gives its subclasses their common JSON parts: origin and mode, which baseJson writes and
 * originOf and modeOf read back. fromJson picks Wrapper when the object has "bundle" and PageEntry
 * otherwise. Lists convert in order, one element at a time, and one failing element aborts the
 * whole list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of a config item: a variable value (PageEntry) or a bundle of visual changes (Wrapper).
 */
abstract class Element {
    private final ValueOrigin origin;
    private final MatchMode mode;

    Element(ValueOrigin origin, MatchMode mode) {
        this.origin = origin;
        this.mode = mode;
    }

    abstract JSONObject getJson() throws JSONException;

    JSONObject baseJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeOrigin(json, origin, mode);
        return json;
    }

    static Element fromJson(JSONObject json) throws JSONException {
        return json.has("bundle") ? Wrapper.fromJson(json) : PageEntry.fromJson(json);
    }

    static List<Element> listFromJson(JSONArray array) throws JSONException {
        List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < array.length(); i++) {
            elements.add(fromJson(array.getJSONObject(i)));
        }
        return elements;
    }

    static JSONArray listToJson(List<Element> elements) throws JSONException {
        JSONArray array = new JSONArray();
        for (Element element : elements) {
            array.put(element.getJson());
        }
        return array;
    }

    static void writeOrigin(JSONObject json, ValueOrigin origin, MatchMode mode) throws JSONException {
        // putOpt skips a null value, so an absent origin or mode writes no key, and the readers
        // below turn a missing key back into null.
        json.putOpt("origin", origin == null ? null : origin.name());
        json.putOpt("mode", mode == null ? null : mode.name());
    }

    static ValueOrigin originOf(JSONObject json) {
        // valueOf throws IllegalArgumentException for a name that is not one of the enum's
        // constants.
        return json.has("origin") ? ValueOrigin.valueOf(json.optString("origin")) : null;
    }

    static MatchMode modeOf(JSONObject json) {
        return json.has("mode") ? MatchMode.valueOf(json.optString("mode")) : null;
    }

    // The key a named variable or code block is stored under: prefix, optional scope, name.
    static String toKey(String prefix, String scope, String name) {
        // The parts are joined with no separator: prefix "v", a null scope and name "x" give "vx".
        return prefix + (scope == null ? "" : scope) + name;
    }

    // A name or key as log messages show it.
    static String describe(String name) {
        return "'" + name + "'";
    }
}
