package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tools for building ClientSettings objects.
 */
public class SettingsBuilder {
    private Long maxRetries;
    private Long timeoutMs;
    private Long pollIntervalMs;
    private Long sampleRate;
    private List<String> includeKeys;
    private List<String> excludeKeys;
    private List<String> tags;
    private List<String> whitelist;
    private Map<String, String> properties;

    private static final String propertiesKey;

    /**
     * Create a builder to produce the given settings object.
     * @param settings settings will be copied into the new settings object.
     */
    public SettingsBuilder(ClientSettings settings) {
        this.timeoutMs = settings.timeoutMs;
        this.pollIntervalMs = settings.pollIntervalMs;
        this.maxRetries = settings.maxRetries;
        this.sampleRate = settings.sampleRate;
        this.includeKeys = settings.includeKeys;
        this.excludeKeys = settings.excludeKeys;
        this.tags = settings.tags;
        this.whitelist = settings.whitelist;
        this.properties = settings.properties;
    }

    /**
     * Create a SettingsBuilder with the default settings values as the initial values.
     * @return {@link SettingsBuilder}
     */
    public static SettingsBuilder defaults() {
        return new SettingsBuilder(ClientSettings.DEFAULTS);
    }

    /**
     * Add all non-null settings from the supplied object.
     * @param other new fields will replace existing fields in this builder but only if they are not null.
     * @return {@link SettingsBuilder}
     */
    public SettingsBuilder merge(ClientSettings other) {
        if (other == null) {
            return this;
        }
        if (other.timeoutMs != null) {
            timeoutMs = other.timeoutMs;
        }
        if (other.pollIntervalMs != null) {
            pollIntervalMs = other.pollIntervalMs;
        }
        if (other.maxRetries != null) {
            maxRetries = other.maxRetries;
        }
        if (other.sampleRate != null) {
            sampleRate = other.sampleRate;
        }
        if (other.includeKeys != null) {
            includeKeys = other.includeKeys;
        }
        if (other.excludeKeys != null) {
            excludeKeys = other.excludeKeys;
        }
        if (other.tags != null) {
            tags = other.tags;
        }
        if (other.whitelist != null) {
            whitelist = other.whitelist;
        }
        if (other.properties != null) {
            properties = other.properties;
        }
        return this;
    }

    /**
     * Store a value under the fixed property key in a copy of the properties.
     * @param value property value will be added but only if not null.
     * @return {@link SettingsBuilder}
     */
    public SettingsBuilder withProperty(String value) {
        if (value != null) {
            properties = new HashMap<String, String>(properties);
            properties.put(propertiesKey, value);
        }
        return this;
    }

    /**
     * @return a new {@link ClientSettings} object with the contents of this builder.
     */
    public ClientSettings build() {
        return new ClientSettings(timeoutMs, pollIntervalMs, maxRetries, sampleRate, includeKeys, excludeKeys, tags, whitelist, properties);
    }

    static {
        char[] chars = "".toCharArray();
        // each character is XOR-ed with a key that repeats every five positions
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0: c ^= 'Y'; break;
                case 1: c ^= 'L'; break;
                case 2: c ^= 'I'; break;
                case 3: c ^= 0x17; break;
                default: c ^= 0x01; break;
            }
            chars[i] = c;
        }
        propertiesKey = new String(chars).intern();
    }
}
