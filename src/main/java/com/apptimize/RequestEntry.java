/*
 * Freezes a builder's fields into a record and writes it as JSON under fixed keys. Subclasses add
 * their own fields by overriding writeJson, which toJson calls after the common keys. The static
 * readers pull single fields back out of stored JSON without building an entry.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A built request: one record of the event log, kept as JSON in storage until it is uploaded.
 */
public class RequestEntry {
    private static final String SEQUENCE = "sequence";
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String TIMESTAMP = "timestamp";
    private static final String CLIENT_TIME = "clientTime";
    private static final String ELAPSED_REALTIME = "elapsedRealtime";
    private static final String CLOCK_OFFSET = "clockOffset";
    private static final String HEADERS = "headers";

    public final long sequence;
    private final int type;
    /**
     * The constructor leaves this empty, and since it is neither private nor final it can be set
     * after the entry is built.
     */
    String name = "";
    private final long timestamp;
    private final long clientTime;
    private final long elapsedRealtime;
    private final long clockOffset;
    private final Map<String, Object> headers;

    RequestEntry(RequestBuilder<?, ?> builder) {
        this.sequence = builder.sequence;
        this.type = builder.type;
        this.timestamp = builder.timestamp;
        this.clientTime = builder.clientTime;
        this.elapsedRealtime = builder.elapsedRealtime;
        this.clockOffset = builder.clockOffset;
        // A null snapshot becomes an immutable empty map, so getHeaders never returns null.
        this.headers = builder.attributeSnapshot != null ? builder.attributeSnapshot : Collections.<String, Object>emptyMap();
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SEQUENCE, sequence);
        json.put(TYPE, type);
        json.put(NAME, name);
        json.put(TIMESTAMP, timestamp);
        json.put(CLIENT_TIME, clientTime);
        json.put(ELAPSED_REALTIME, elapsedRealtime);
        json.put(CLOCK_OFFSET, clockOffset);
        // Headers are nested as their own object so that readHeaders can turn them back into a
        // map.
        json.put(HEADERS, new JSONObject(headers));
        // Runs after the common keys are written, so a subclass that puts one of the same keys
        // replaces the common value.
        writeJson(json);
        return json;
    }

    /** Adds the fields of a particular kind of entry. */
    void writeJson(JSONObject json) throws JSONException {
    }

    /**
     * As with JSONObject.getLong, this throws JSONException when the key is missing or not a
     * number.
     */
    static long readSequence(JSONObject json) throws JSONException {
        return json.getLong(SEQUENCE);
    }

    static long readTimestamp(JSONObject json) throws JSONException {
        return json.getLong(TIMESTAMP);
    }

    static Map<String, Object> readHeaders(JSONObject json) throws JSONException {
        return JsonMapper.toMap(json.getJSONObject(HEADERS));
    }
}
