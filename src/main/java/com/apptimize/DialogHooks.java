package com.apptimize;

import android.app.Dialog;

// Dialogs are tracked as elements while they show.
final class DialogHooks {
    private DialogHooks() {
    }

    static void install(HookRegistry registry) {
        HookManager.hookMethodHierarchy(Dialog.class, "show", new ElementHook(registry, false));
        HookManager.hookMethodHierarchy(Dialog.class, "dismiss", new ElementHook(registry, true));
    }
}
