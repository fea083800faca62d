/*
 * Reads the app package, app version, OS release and API level, device model, and locale language
 * and country once, when create runs. It keeps them in an unmodifiable map that every lookup
 * reads, so later changes, such as a new default locale, are not seen.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The properties of the app and device that targeting can use, read once from the context.
 */
final class AttributeFactory implements AttributeProvider {
    private final Map<String, Object> properties;

    /**
     * The constructor is private, so create is the only way to build one.
     */
    private AttributeFactory(Map<String, Object> properties) {
        this.properties = Collections.unmodifiableMap(properties);
    }

    static AttributeProvider create(Context context, ConfigProvider configProvider) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("app_package", context.getPackageName());
        properties.put("app_version", DeviceUtils.getAppVersionName(context));
        properties.put("os_version", Build.VERSION.RELEASE);
        // This value is stored as an Integer, while the other values come from strings.
        properties.put("os_api_level", Build.VERSION.SDK_INT);
        properties.put("device_model", DeviceUtils.getDeviceModelName());
        properties.put("locale_language", Locale.getDefault().getLanguage());
        properties.put("locale_country", Locale.getDefault().getCountry());
        return new AttributeFactory(properties);
    }

    @Override
    public Map<String, Object> getAll() {
        return properties;
    }

    @Override
    public Object getValue(String name) {
        return properties.get(name);
    }

    @Override
    public boolean hasKey(String name) {
        // True for each of the seven keys even when its value is null, because HashMap keeps keys
        // whose value is null.
        return properties.containsKey(name);
    }

    @Override
    public boolean isFlagSet(String name) {
        // True only when the stored value is Boolean.TRUE; the string "true" or a missing key
        // gives false.
        return Boolean.TRUE.equals(properties.get(name));
    }
}
