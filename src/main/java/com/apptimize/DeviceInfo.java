package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The device as the server sees it: its identifier and the settings properties the config gave it.
 */
class DeviceInfo implements UserStore {
    final String identifier;
    private volatile ClientSettings settings = ClientSettings.DEFAULTS;

    DeviceInfo(String deviceName, String systemVersion) {
        this.identifier = deviceName + " " + systemVersion;
    }

    @Override
    public void apply(ClientSettings settings) {
        this.settings = settings;
    }

    Map<String, Object> getDeviceData() {
        Map<String, Object> data = new HashMap<String, Object>();
        if (settings.properties != null) {
            data.putAll(settings.properties);
        }
        return data;
    }
}
