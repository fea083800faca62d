package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting is evaluated against: the user's attributes, feature flags, custom data and tags,
 * the device data and the config version.
 */
final class Environment implements FilterTarget {
    private final AttributeProvider stringLookup;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> featureFlags;
    private final List<Map<String, Object>> customData;
    private final Map<String, Set<String>> tags;
    private final Map<String, Object> deviceData;
    private final int configKey;

    Environment(AttributeProvider stringLookup, Map<String, Object> userAttributes, Map<String, Object> deviceAttributes,
                Map<String, Boolean> featureFlags, List<Map<String, Object>> customData,
                Map<String, Set<String>> tags, Map<String, Object> deviceData, int configKey) {
        this.stringLookup = stringLookup;
        this.userAttributes = userAttributes;
        this.deviceAttributes = deviceAttributes;
        this.featureFlags = featureFlags;
        this.customData = customData;
        this.tags = tags;
        this.deviceData = deviceData;
        this.configKey = configKey;
    }

    // The feature flags as just evaluated for a config replace the flags.
    Environment withAssignments(Map<String, Boolean> flags) {
        return new Environment(stringLookup, userAttributes, deviceAttributes, flags, customData, tags,
                deviceData, configKey);
    }

    // The newest tags replace the tags.
    Environment withVersionInfo(Map<String, Set<String>> newTags) {
        return new Environment(stringLookup, userAttributes, deviceAttributes, featureFlags, customData, newTags,
                deviceData, configKey);
    }

    Environment withConfigVersion(int configVersion) {
        return new Environment(stringLookup, userAttributes, deviceAttributes, featureFlags, customData, tags,
                deviceData, configVersion);
    }

    AttributeProvider getStringLookup() {
        return stringLookup;
    }

    // User attributes over device attributes.
    Map<String, Object> getAttributes() {
        Map<String, Object> attributes = new HashMap<String, Object>(deviceAttributes);
        attributes.putAll(userAttributes);
        return attributes;
    }

    Map<String, Object> getProperties() {
        return deviceData;
    }

    int getConfigKey() {
        return configKey;
    }

    // A tag set or, failing that, a feature flag.
    Object getContextValue(String name) {
        Set<String> tagSet = tags.get(name);
        return tagSet != null ? tagSet : featureFlags.get(name);
    }

    // The custom-data entries that hold the field.
    List<Map<String, Object>> getCustomData(String field) {
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entry : customData) {
            if (entry.containsKey(field)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    // An experiment takes part while its feature flag is on.
    boolean isAssigned(long experimentId) {
        return Boolean.TRUE.equals(featureFlags.get(String.valueOf(experimentId)));
    }

    @Override
    public boolean satisfies(Condition condition) {
        return Boolean.TRUE.equals(condition.evaluate(this));
    }
}
