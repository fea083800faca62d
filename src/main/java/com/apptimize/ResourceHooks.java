package com.apptimize;

import android.content.res.Resources;

// Drawable sources get the app's resources through a registry of the drawables they see.
final class ResourceHooks {
    private ResourceHooks() {
    }

    static void install(HookRegistry registry, Resources resources) {
        DrawableVisitors.context = new DrawableRegistry(resources);
    }
}
