package com.apptimize;

import android.content.Context;

/**
 * Prepares the hook engine before a dashboard session starts.
 */
final class StartupHelper {
    private StartupHelper() {
    }

    static void prepare(ConfigProvider configProvider, Context context) {
        HookManager.setup(configProvider, context, null);
    }
}
