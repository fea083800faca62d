package com.apptimize;

import android.widget.PopupWindow;

// Menus show in popup windows, which are tracked as elements while they show.
final class MenuHooks {
    private MenuHooks() {
    }

    static void install(HookRegistry registry) {
        HookManager.hookMethodHierarchy(PopupWindow.class, "showAsDropDown", new ElementHook(registry, false));
        HookManager.hookMethodHierarchy(PopupWindow.class, "showAtLocation", new ElementHook(registry, false));
        HookManager.hookMethodHierarchy(PopupWindow.class, "dismiss", new ElementHook(registry, true));
    }
}
