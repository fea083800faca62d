package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

// Offline mode: while it is set, ConfigFetcher skips its requests and the dashboard link stays off
class ViewRegistry {
    private final AtomicBoolean disabled;

    ViewRegistry(Context context, boolean offline, ConfigProvider configProvider) {
        this.disabled = new AtomicBoolean(offline);
    }

    void onOfflineChanged(boolean offline) {
        disabled.set(offline);
    }

    boolean isDisabled() {
        return disabled.get();
    }

    // The flag itself, shared with the dashboard link (SettingsStore)
    AtomicBoolean getDisabled() {
        return disabled;
    }
}
