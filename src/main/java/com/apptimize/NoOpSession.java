/*
 * An EventBuffer that holds nothing. flush and clear do nothing, size is always zero, and
 * getConfigValue and toJson return null. getEvents builds a new empty list on each call, so a
 * caller that changes it affects nothing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoOpSession implements EventBuffer {
    final StorageFactory owner;

    public NoOpSession(final StorageFactory owner) {
        this.owner = owner;
    }

    @Override
    public void flush() {

    }

    @Override
    public void clear() {

    }

    @Override
    public String getConfigValue(String key) {
        return null;
    }

    @Override
    public List<JSONObject> getEvents() {
        return new ArrayList<>();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
