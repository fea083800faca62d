package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * <p>A buffer of queued events held as JSON objects.</p>
 */

public interface EventBuffer {

    /**
     * Get all of the buffered JSONObjects
     */
    List<JSONObject> getEvents();

    /**
     * Get our buffer as a json object
     */
    public JSONObject toJson();

    public void clear();

    void flush();

    int size();

    String getConfigValue(String key);

}
