package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// The drawables seen by drawable bindings, by URI, and the names of the bindings set up for drawables.
class DrawableRegistry implements ApptimizeContext {
    static final String TAG = DrawableRegistry.class.getSimpleName();
    private static final Set<String> registered = Collections.synchronizedSet(new HashSet<String>());

    final Map<Drawable, URI> drawableUris = new HashMap<>();
    final Map<URI, Drawable> drawablesByUri = new HashMap<>();
    private final Resources resources;

    DrawableRegistry(Resources resources) {
        this.resources = resources;
    }

    static boolean isRegistered(String name) {
        return registered.contains(name);
    }

    // A drawable binding of this name gets its drawables from this registry.
    Binder register(String name) {
        registered.add(name);
        return new DrawableUriCache(this, null);
    }

    @Override
    public Resources getResources() {
        return resources;
    }
}
