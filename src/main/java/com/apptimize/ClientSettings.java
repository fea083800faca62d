/*
 * An immutable bundle of optional numeric settings, key and tag lists, and string properties;
 * DEFAULTS leaves every number null and every list and map empty.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Client settings carried by a config; a null field means "not set".
 */
public class ClientSettings {
    /**
     * Shared default with no numbers set; its empty collections are immutable, so adding to them
     * throws.
     */
    static final ClientSettings DEFAULTS = new ClientSettings(null, null, null, null,
            Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String>emptyList(), Collections.<String, String>emptyMap());

    /**
     * The numeric settings are boxed Longs, so null can stand for a value that is not set.
     */
    public final Long timeoutMs;
    public final Long pollIntervalMs;
    public final Long maxRetries;
    public final Long sampleRate;
    public final List<String> includeKeys;
    public final List<String> excludeKeys;
    public final List<String> tags;
    public final List<String> whitelist;
    public final Map<String, String> properties;

    public ClientSettings(Long timeoutMs, Long pollIntervalMs, Long maxRetries, Long sampleRate,
                          List<String> includeKeys, List<String> excludeKeys, List<String> tags,
                          List<String> whitelist, Map<String, String> properties) {
        this.timeoutMs = timeoutMs;
        this.pollIntervalMs = pollIntervalMs;
        this.maxRetries = maxRetries;
        this.sampleRate = sampleRate;
        // The lists and the map are stored as passed, without copying, so later changes by the
        // caller show through these fields.
        this.includeKeys = includeKeys;
        this.excludeKeys = excludeKeys;
        this.tags = tags;
        this.whitelist = whitelist;
        this.properties = properties;
    }
}
