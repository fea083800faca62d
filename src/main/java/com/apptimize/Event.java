/*
 * One item of a parsed config: an experiment's id, key, optional name, its elements and two
 * condition lists, all-of and any-of. fromJson reads it from config JSON, taking origin and match
 * mode through Element and parsing conditions with the config provider. toJson writes the same
 * fields back.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of a config: the elements (variables, code blocks, visual changes) that an experiment applies,
 * with the conditions that target it: all of one list and one of the other.
 */
class Event {
    private final ValueOrigin origin;
    private final MatchMode mode;
    private final long id;
    private final List<Condition> allOf;
    private final String name;
    private final String key;
    private final List<Element> elements;
    private final List<Condition> anyOf;

    Event(ValueOrigin origin, MatchMode mode, long id, List<Condition> allOf, String name, String key,
           List<Element> elements, List<Condition> anyOf) {
        this.origin = origin;
        this.mode = mode;
        this.id = id;
        this.allOf = allOf;
        this.name = name;
        this.key = key;
        // Copied into an unmodifiable list, so later changes to the caller's list never reach the
        // event and getElements can hand the list out directly.
        this.elements = Collections.unmodifiableList(new ArrayList<Element>(elements));
        this.anyOf = anyOf;
    }

    long getId() {
        return id;
    }

    String getKey() {
        return key;
    }

    List<Element> getElements() {
        return elements;
    }

    List<Condition> getAllOf() {
        return allOf;
    }

    List<Condition> getAnyOf() {
        return anyOf;
    }

    static Event fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        // id, key and elements are required and throw JSONException when absent; name is optional
        // and defaults to null.
        return new Event(Element.originOf(json), Element.modeOf(json), json.getLong("id"),
                Condition.listFromJson(json.optJSONArray("allOf"), config), json.optString("name", null),
                json.getString("key"), Element.listFromJson(json.getJSONArray("elements")),
                Condition.listFromJson(json.optJSONArray("anyOf"), config));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        Element.writeOrigin(json, origin, mode);
        json.put("id", id);
        // putOpt leaves the key out when name is null, matching the null default that fromJson
        // reads back.
        json.putOpt("name", name);
        json.put("key", key);
        // Absent condition lists are left out of the JSON rather than written as empty arrays.
        if (allOf != null) {
            json.put("allOf", Condition.toJsonArray(allOf));
        }
        if (anyOf != null) {
            json.put("anyOf", Condition.toJsonArray(anyOf));
        }
        json.put("elements", Element.listToJson(elements));
        return json;
    }
}
