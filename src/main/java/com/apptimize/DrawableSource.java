package com.apptimize;

import android.graphics.drawable.Drawable;

// A drawable as a visual change sees it: it can register its drawables with a Binder and be amended by another source.
abstract class DrawableSource {
    static boolean stopEarly;
    final ApptimizeContext context;

    DrawableSource(ApptimizeContext context) {
        this.context = context;
    }

    // Registers the wrapped drawables with the binder.
    public abstract void applyTo(Binder binder);

    // The drawable to show when this source replaces the original one.
    public abstract Drawable resolve(DrawableSource originalSource);

    public abstract String getKey();
}
